/*
 * Fills one user row from a UserInfo. It loads a round avatar, then shows either a role badge or a
 * level icon. It renders the nickname, highlighting a keyword for non-VIP users, and may show one
 * counter in place of the role text. It then sets an alternating background colour and registers
 * click listeners. Every view is looked up again from containerView on each bind, and the
 * visibility of reused views is set anew on every call. The injected highlightText is read during
 * bindData as both the highlight keyword and a string format argument.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.levelIcon as loadLevel
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.EndImageTextView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import com.werb.glideman.CircleTransformation

class UserCardViewHolder(containerView: View) :
    MoreViewHolder<UserInfo>(containerView) {
    /**
     * Taken from the row view and reused for SVG drawables, colours and formatted strings across
     * all role branches.
     */
    private val context: Context = containerView.context

    /**
     * Set through the MoreInject key "identifier" and empty until then; it serves both as the
     * search keyword passed to highlightKeyword and as the format argument for the role and score
     * strings.
     */
    @MoreInject("identifier")
    var highlightText: String = ""

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        containerView.findViewById<AppCompatImageView>(R.id.avatar).let {
            // The placeholder drawable shows until the URL loads, and CircleTransformation crops
            // the image to a circle.
            GlideLoader.with(it).load(data.avatar.url)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(it)
        }

        // The when returns true for admin, co_admin and partition_admin, and false for any other
        // role. Each true case makes both badge views visible, sets a role-specific SVG and text
        // colour, and hides the level icon. For example, co_admin gets svg_co_admin, colorCoAdmin
        // text and the co_admin string formatted with highlightText.
        if (when (data.role) {
                UserRole.admin -> {
                    containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility =
                        View.VISIBLE

                    containerView.findViewById<AppCompatImageView>(R.id.badge).background =
                        context.getSvgDrawable(R.drawable.svg_admin)
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge)
                        .setTextColor(context.color(R.color.colorAdmin))
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).text =
                        context.string(R.string.admin).format(highlightText)
                    containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(false)
                    true
                }
                UserRole.co_admin -> {
                    containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility =
                        View.VISIBLE

                    containerView.findViewById<AppCompatImageView>(R.id.badge).background =
                        context.getSvgDrawable(R.drawable.svg_co_admin)
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge)
                        .setTextColor(context.color(R.color.colorCoAdmin))
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).text =
                        context.string(R.string.co_admin).format(highlightText)
                    containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(false)
                    true
                }
                UserRole.partition_admin -> {
                    containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.VISIBLE
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility =
                        View.VISIBLE

                    containerView.findViewById<AppCompatImageView>(R.id.badge).background =
                        context.getSvgDrawable(R.drawable.svg_area_manager_icon)
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge)
                        .setTextColor(R.color.colorPartitionAdmin.color())
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).text =
                        context.string(R.string.area_manager).format(highlightText)
                    containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(false)
                    true
                }
                else -> {
                    false
                }
            }
        ) {
            // 有role时优先显示role标识,不显示经验等级
        } else {
            // For roles without a badge, this shows and loads the level icon and hides both badge
            // views. A recycled row may still hold the badge from an earlier admin user.
            containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(true)
            containerView.findViewById<AppCompatImageView>(R.id.levelIcon).loadLevel(data)
            containerView.findViewById<AppCompatImageView>(R.id.badge).visibility = View.GONE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility =
                View.GONE
        }
        // VIP nicknames are wrapped as plain spannable text with no highlighting. Other nicknames
        // go through highlightKeyword with highlightText, keyWard and the nickname.
        val content = if (data.is_vip) {
            SpannableStringBuilder(data.nickname)
        } else {
            ImageUrlUtils.highlightKeyword(
                highlightText,
                data.keyWard,
                data.nickname
            )
        }
        // The VIP flag, the built text, 12dp converted to pixels and highlightText are all passed
        // to the name view.
        containerView.findViewById<EndImageTextView>(R.id.name)
            .setContent(data.is_vip, content, 12f.dp2px(), highlightText)

        // The first true flag in the order showCheckInDays, showTopicCount, showExpRank wins. All
        // three reuse checkInDaysNum and count_name, show the counter row and hide userBadge, so
        // the counter replaces any role text. When none is set, only the counter row is hidden,
        // and userBadge keeps whatever the role logic gave it.
        if (data.showCheckInDays) {
            containerView.findViewById<TextView>(R.id.checkInDaysNum).text =
                data.check_in_days.toString()
            containerView.findViewById<LinearLayout>(R.id.checkInDays).visibility = View.VISIBLE


            containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility =
                View.GONE
            containerView.findViewById<TextView>(R.id.count_name).text =
                MyApp.instance.string(R.string.day)
        } else if(data.showTopicCount){
            containerView.findViewById<TextView>(R.id.checkInDaysNum).text =
                data.topics_count.toString()
            containerView.findViewById<TextView>(R.id.count_name).text =
                MyApp.instance.string(R.string.a)
            containerView.findViewById<LinearLayout>(R.id.checkInDays).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility =
                View.GONE
        }
        else if(data.showExpRank){
            // The experience value is shown as the number. The punch_score label is formatted with
            // highlightText.
            containerView.findViewById<TextView>(R.id.checkInDaysNum).text =
                data.experiences.toString()
            containerView.findViewById<TextView>(R.id.count_name).text =
                R.string.punch_score.string().format(highlightText)
            containerView.findViewById<LinearLayout>(R.id.checkInDays).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility =
                View.GONE
        } else {
            containerView.findViewById<LinearLayout>(R.id.checkInDays).visibility = View.GONE
        }

        // Rows stripe by index: indexes 0 and 2 get colorWindowBg, and 1 and 3 get
        // colorWindowGreyBg. A negative odd index gives a remainder of -1, so it also takes the
        // grey colour.
        if (data.index % 2 == 0) {
            containerView.setBackgroundColor(R.color.colorWindowBg.color())

        } else {
            containerView.setBackgroundColor(R.color.colorWindowGreyBg.color())
        }

        // The bound UserInfo is stored as the tag on both the row and the name view. Whatever
        // handles a click on either view can then read the user from the tag.
        containerView.tag = data

        containerView.findViewById<EndImageTextView>(R.id.name).tag = data
        // Both the whole row and the name view are registered for clicks on every bind.
        addOnClickListener(containerView)
        addOnClickListener(containerView.findViewById<EndImageTextView>(R.id.name))
    }
}

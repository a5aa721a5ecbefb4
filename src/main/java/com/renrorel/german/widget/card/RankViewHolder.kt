/*
 * Fills one leaderboard row from a UserInfo. The row shows a round avatar, a medal image for rank
 * 1 to 3 or the rank as text otherwise, and a role badge. It also shows a level icon, a shortened
 * nickname and an experience line with most of its text in bold. The injected identifier is passed
 * to both the nickname styling and the experience string. The row keeps the bound UserInfo as its
 * tag and registers itself for clicks, so a click handler can read the user back from the view.
 */
package com.renrorel.german.widget.card

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.withIdentifier as applyIdentifier
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.levelIcon as setLevelIcon
import com.renrorel.german.extension.setVipNickName as setVipName
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.rank_item.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.werb.glideman.CircleTransformation

@LayoutID(R.layout.rank_item)
class RankViewHolder(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    /**
     * Filled through MoreInject under the key "identifier" and stays empty until then.
     */
    @MoreInject("identifier")
    var identifier = ""
    private val context = containerView.context

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        //加载头像
        GlideLoader.with(context)
            .load(data.avatar.url + ImageUrlUtils.ossResizeSuffixForView(item_avatar))
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(CircleTransformation()).into(item_avatar)
        containerView.setBackgroundColor(context.color(R.color.colorWindowBg))
        // A user with zero experience shows "-" instead of an index, so they never get a medal,
        // even at index 1.
        val rank = if (data.experiences == 0){
            "-"
        }else{
            data.index.toString()
        }
        // Every branch sets both views' visibility, because a recycled holder may still show the
        // other one.
        when (rank) {
            "1" -> {
                item_rank_num.visibility = View.VISIBLE
                item_rank_num_text.visibility = View.GONE
                item_rank_num.setImageResource(R.drawable.rank1)
            }
            "2" -> {
                item_rank_num.visibility = View.VISIBLE
                item_rank_num_text.visibility = View.GONE
                item_rank_num.setImageResource(R.drawable.rank2)
            }
            "3" -> {
                item_rank_num.visibility = View.VISIBLE
                item_rank_num_text.visibility = View.GONE
                item_rank_num.setImageResource(R.drawable.rank3)
            }
            else -> {
                item_rank_num_text.visibility = View.VISIBLE
                item_rank_num.visibility = View.GONE
                item_rank_num_text.text = rank
            }
        }
        // The size comes from the text view's current text, even when a medal hides it. For
        // example, "-" or "999" gets 18f, "1234" gets 14f and "12345" gets 12f.
        when(item_rank_num_text.text.length){
            in 0..3 -> item_rank_num_text.setTextSize(18f)
            4 -> item_rank_num_text.setTextSize(14f)
            in 5..Int.MAX_VALUE -> item_rank_num_text.setTextSize(12f)
        }
        // A null role, and any role other than co_admin or admin, hides the badge.
        if (data.role != null) {
            when (data.role) {
                UserRole.co_admin -> {
                    badge.visibility = View.VISIBLE
                    badge.setBackgroundDrawable(context.getSvgDrawable(R.drawable.svg_co_admin))
                }
                UserRole.admin -> {
                    badge.visibility = View.VISIBLE
                    badge.setBackgroundDrawable(context.getSvgDrawable(R.drawable.svg_admin))
                }
                else -> {
                    badge.visibility = View.GONE
                }
            }
        } else {
            badge.visibility = View.GONE
        }
        levelIcon.setLevelIcon(data)
        // The nickname is cut with ellipsize(11) before being styled with the VIP flag and
        // identifier.
        item_name.setVipName(data.is_vip,data.nickname.ellipsize(11),identifier)

        item_punch_num.visibility = View.GONE
        // The item_exp resource has the identifier applied first, and is then formatted with the
        // experience count.
        val text = context.string(R.string.item_exp).applyIdentifier(identifier).format(data.experiences)
        val spannable = SpannableString(text)
        // The bold span covers all but the last two characters; for a 7-character text, characters
        // 0 to 4 are bold.
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        item_score.text = spannable
        // The tag is set before the click listener is registered, so a click on the row can read
        // the user from it.
        containerView.tag = data
        addOnClickListener(containerView)
    }

}

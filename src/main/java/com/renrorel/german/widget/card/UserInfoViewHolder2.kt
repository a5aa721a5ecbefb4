/*
 * Binds a user row. It loads a circular avatar with a resize suffix sized to the avatar view,
 * shortens the nickname and styles it for VIP users, sets the role badge icon, the level icon and
 * a colored role label, and makes a click open the profile. The keyword is injected under
 * "identifier" and is empty by default. It is passed to the nickname styling, to every role label
 * through withKeyword, and to the profile launch.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.EndImageTextView
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.extension.ellipsize
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.levelIcon as setLevelIcon
import com.renrorel.german.extension.setVipNickName as setVipName
import com.renrorel.german.extension.withIdentifier as withKeyword
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import com.werb.glideman.CircleTransformation

class UserInfoViewHolder2(containerView: View) : MoreViewHolder<UserInfo>(containerView) {
    /**
     * The private setter leaves injection as the only writer from outside this class.
     */
    @MoreInject("identifier")
    var keyword: String = ""
        private set
    private val context = containerView.context

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        // The URL is the avatar URL followed by a resize suffix computed from the avatar view. The
        // image is cropped to a circle, with the default head image shown as a placeholder.
        GlideLoader.with(containerView.context).load("${data.avatar?.url}${ImageUrlUtils.ossResizeSuffixForView(containerView.findViewById<AppCompatImageView>(R.id.avatar))}")
                .transform(CircleTransformation())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(containerView.findViewById<AppCompatImageView>(R.id.avatar))

        // 昵称最多显示11个字，VIP用户最多10个字，超出省略
        containerView.findViewById<EndImageTextView>(R.id.name).setVipName(data.is_vip, data.nickname.ellipsize(if (data.is_vip) 10 else 11), keyword)

        // bindRoleBadge runs with size 40 only for a non-null role. Otherwise the badge view is
        // not touched during this bind.
        data.role?.run {
            bindRoleBadge(containerView.findViewById<AppCompatImageView>(R.id.badge), 40)
        }

        val levelIcon = containerView.findViewById<AppCompatImageView>(R.id.levelIcon)
        levelIcon.setLevelIcon(data)

        // Admin, partition admin and co-admin each show the label with their own color and string.
        // Any other role, or a null role through the elvis branch, hides the label.
        data.role?.run {
            when (this) {
                UserRole.admin -> {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).apply {
                        visibility = View.VISIBLE
                        setTextColor(this@UserInfoViewHolder2.context.color(R.color.colorAdmin))
                        text = this@UserInfoViewHolder2.context.string(R.string.admin).withKeyword(keyword)
                    }
                }
                UserRole.partition_admin -> {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).apply {
                        visibility = View.VISIBLE
                        setTextColor(this@UserInfoViewHolder2.context.color(R.color.colorPartitionAdmin))
                        text = this@UserInfoViewHolder2.context.string(R.string.area_manager).withKeyword(keyword)
                    }
                }
                UserRole.co_admin -> {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).apply {
                        visibility = View.VISIBLE
                        setTextColor(this@UserInfoViewHolder2.context.color(R.color.colorCoAdmin))
                        text = this@UserInfoViewHolder2.context.string(R.string.co_admin).withKeyword(keyword)
                    }
                }
                else -> containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.GONE
            }
        } ?: run { containerView.findViewById<EmojiAppCompatTextView>(R.id.userBadge).visibility = View.GONE }

        // The listener is set again on every bind, so the launch always uses the current item. The
        // context must be an Activity for the cast.
        containerView.setOnClickListener {
            ProfileActivity.launch(containerView.context as Activity, keyword, data)
        }
    }

}

package com.renrorel.german.widget.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.setVipNickName
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder

/**
 * A member's card in a space: avatar, nickname (with the VIP mark), role badge and level, and the member ID. Used as a
 * list row (R.layout.layout_user_profile_card) and on the profile screen's header container, into which the card's
 * layout is inflated when the container is still empty.
 */
class MemberCardHolder(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    /** The space the member belongs to (the VIP mark links to it). */
    var coterieId: String = ""

    init {
        if (containerView is ViewGroup && containerView.findViewById<View>(R.id.memberName) == null) {
            LayoutInflater.from(containerView.context).inflate(R.layout.layout_user_profile_card, containerView, true)
        }
    }

    /** Binds [user] (the profile screen's call form). */
    fun a(user: UserInfo) = bindData(user)

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        val avatar = containerView.findViewById<AppCompatImageView>(R.id.memberAvatar)
        GlideLoader.with(containerView.context)
            .load(data.avatar.url + ImageUrlUtils.ossResizeSuffixForView(avatar))
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatar)
        containerView.findViewById<EmojiAppCompatTextView>(R.id.memberName).setVipNickName(data.is_vip, data.nickname, coterieId)
        val badge = containerView.findViewById<AppCompatImageView>(R.id.memberRole)
        val levelIcon = containerView.findViewById<AppCompatImageView>(R.id.memberLevel)
        data.role?.bindRoleBadge(badge, 48, data.level, levelIcon)
        containerView.findViewById<EmojiAppCompatTextView>(R.id.memberNo).text = "ID ${data.no}"
    }
}

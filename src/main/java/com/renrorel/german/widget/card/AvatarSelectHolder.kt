/*
 * Binds one selected user: it loads a circular avatar with a default image on error, shows the
 * nickname, and wires the clear button so the adapter can report which user to remove.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_avatar_select.*
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_avatar_select)
class AvatarSelectHolder(containerView: View) : MoreViewHolder<UserInfo>(containerView) {

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        // Storing the user on the button lets the click handler recover which item was cleared.
        clear.tag = data
        GlideLoader.with(containerView)
            .load(data.avatar.url)
            .error(R.drawable.svg_select_user_head_img_default_img)
            .transform(CircleTransformation())
            .into(avatar)
        // Registers the clear button with the adapter's click handling, instead of handling the
        // click here.
        addOnClickListener(clear)
        name.text = data.nickname
    }
}

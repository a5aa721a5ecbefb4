package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_avatar_select.*

@com.werb.library.d.a_2(a = R.layout.layout_avatar_select)
class AvatarSelectHolder(containerView: View) : c_2<UserInfo>(containerView) {

    override fun a(data: UserInfo, payloads: List<Any>) {
        // The item's user rides on the clear button's tag so a click handler can tell which user
        // to remove.
        clear.tag = data
        GlideLoader.with(containerView)
            .load(data.avatar.url)
            .error(R.drawable.svg_select_user_head_img_default_img)
            .transform(e())
            .into(avatar)
        // Registers clear with the base holder, presumably for click dispatch, after its tag is
        // set.
        b(clear)
        name.text = data.nickname
    }
}

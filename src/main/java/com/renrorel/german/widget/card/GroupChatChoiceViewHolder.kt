package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_group_chat_choice.*

@com.werb.library.d.a_2(a = R.layout.layout_group_chat_choice)
class GroupChatChoiceViewHolder(containerView: View) : c_2<ChatInfoVo>(containerView) {
    override fun bindData(data: ChatInfoVo, payloads: List<Any>) {
        // The root carries the chat info for the click listener registered below.
        containerView.tag = data
        title.text = data.chatName
        subTitle.text = data.intro
        // Glide is tied to the view, so the load follows the view's lifecycle and falls back to
        // the default head while loading.
        GlideLoader.with(containerView)
            .load(data.avatar)
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(com.werb.a.e())
            .into(avatar)
        b(containerView)
    }
}

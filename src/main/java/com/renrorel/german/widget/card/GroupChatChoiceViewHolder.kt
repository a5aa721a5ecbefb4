/*
 * Binds a ChatInfoVo row with name, intro and a circle-cropped avatar loaded through Glide,
 * showing the default head image until the avatar loads. The item view is tagged with the data so
 * the adapter's click listener can read which chat was chosen.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.ui.im.event.ChatInfoVo
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_group_chat_choice.*
import com.werb.library.link.LayoutID
import com.werb.glideman.CircleTransformation

@LayoutID(R.layout.layout_group_chat_choice)
class GroupChatChoiceViewHolder(containerView: View) : MoreViewHolder<ChatInfoVo>(containerView) {
    override fun bindData(data: ChatInfoVo, payloads: List<Any>) {
        containerView.tag = data
        title.text = data.chatName
        subTitle.text = data.intro
        GlideLoader.with(containerView)
            .load(data.avatar)
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(CircleTransformation())
            .into(avatar)
        addOnClickListener(containerView)
    }
}

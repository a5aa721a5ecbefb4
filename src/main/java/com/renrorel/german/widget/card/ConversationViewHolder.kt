package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.ui.home.coterie.notices.NotificationConversation
import com.werb.library.MoreViewHolder

/**
 * A chat row of the chat tab (ImFragment): the chat a NotificationConversation carries, bound as the share list binds
 * a chat (widget.share.ConversationViewHolder, on the same layout_im_content).
 */
class ConversationViewHolder(containerView: View) : MoreViewHolder<NotificationConversation>(containerView) {

    private val chat = com.renrorel.german.widget.share.ConversationViewHolder(containerView)

    override fun bindData(data: NotificationConversation, payloads: List<Any>) {
        data.viewConversation?.let { chat.bindData(it, payloads) }
    }
}

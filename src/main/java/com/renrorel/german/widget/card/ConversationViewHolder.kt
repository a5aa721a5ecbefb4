/*
 * A chat-tab row that draws itself through the share list's chat holder, built on the same view,
 * and posts a TextHolder event carrying the chat id when tapped.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.ui.home.coterie.notices.NotificationConversation
import com.renrorel.german.ui.im.event.TextHolder
import com.werb.library.MoreViewHolder
import org.greenrobot.eventbus.EventBus

/**
 * A chat row of the chat tab (ImFragment): the chat a NotificationConversation carries, bound as the share list binds
 * a chat (widget.share.ConversationViewHolder, on the same layout_im_content). A tap asks the tab to open the chat.
 */
class ConversationViewHolder(containerView: View) : MoreViewHolder<NotificationConversation>(containerView) {

    /**
     * Built once per row on the same container view, so both holders bind into one set of child
     * views.
     */
    private val chat = com.renrorel.german.widget.share.ConversationViewHolder(containerView)

    override fun bindData(data: NotificationConversation, payloads: List<Any>) {
        // Nothing is bound when viewConversation is null, so the row keeps whatever it showed
        // last.
        data.viewConversation?.let { chat.bindData(it, payloads) }
        // The listener is replaced on every bind and reads data only when tapped; a row without a
        // chat posts a TextHolder with a null text.
        itemView.setOnClickListener { EventBus.getDefault().post(TextHolder().apply { text = data.viewConversation?.id }) }
    }
}

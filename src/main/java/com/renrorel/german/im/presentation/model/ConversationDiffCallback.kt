/*
 * Compares an old and a new list of conversation rows entry by entry for a list diff. Rows count
 * as the same item when their viewConversation ids match. They count as unchanged only when every
 * shown field still matches: timestamp, top, unread count, last message, avatar, name,
 * last-message flag, draft text and the notification fields. Any pair where either side is not a
 * NotificationConversation compares as different under both checks, so such rows are always
 * treated as changed.
 */
package com.renrorel.german.im.presentation.model

import com.renrorel.german.ui.home.coterie.notices.NotificationConversation
import com.werb.library.link.XDiffCallback

class ConversationDiffCallback(mOldList: List<Any>, mNewList: List<Any>) : XDiffCallback(mOldList, mNewList) {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldInfo = oldItem[oldItemPosition]
        val newInfo = newItem[newItemPosition]
        if (oldInfo is NotificationConversation && newInfo is NotificationConversation) {
            // Null-safe calls make a missing viewConversation or amnotification equal only to a
            // missing one on the other side, so null versus present counts as a change.
            return oldInfo.timestamp == newInfo.timestamp
                    && oldInfo.top == newInfo.top
                    && oldInfo.viewConversation?.unread == newInfo.viewConversation?.unread
                    && oldInfo.viewConversation?.lastMessage == newInfo.viewConversation?.lastMessage
                    && oldInfo.viewConversation?.avatar == newInfo.viewConversation?.avatar
                    && oldInfo.viewConversation?.cName == newInfo.viewConversation?.cName
                    && oldInfo.viewConversation?.needGetLastMsg == newInfo.viewConversation?.needGetLastMsg
                    && oldInfo.viewConversation?.imDraft?.content == newInfo.viewConversation?.imDraft?.content
                    && oldInfo.amnotification?.unReadCount == newInfo.amnotification?.unReadCount
                    && oldInfo.amnotification?.producerType == newInfo.amnotification?.producerType
                    && oldInfo.amnotification?.content == newInfo.amnotification?.content
                    && oldInfo.amnotification?.title == newInfo.amnotification?.title
        }
        return false
    }

    override
    fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldInfo = oldItem[oldItemPosition]
        val newInfo = newItem[newItemPosition]
        if (oldInfo is NotificationConversation && newInfo is NotificationConversation) {
            // Two rows that both lack viewConversation compare null == null and so count as the
            // same item.
            return oldInfo.viewConversation?.id == newInfo.viewConversation?.id
        }
        return false
    }

    override fun getNewListSize(): Int {
        // newItem is the new list and oldItem the old one, as passed to the constructor.
        return newItem.size
    }

    override fun getOldListSize(): Int {
        return oldItem.size
    }
}

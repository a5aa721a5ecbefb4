/*
 * Flattens a cached space's notification entries and chats into one list of rows, each tagged with
 * the enum's name so a single string field tells the two kinds apart.
 */
package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep
import com.renrorel.german.im.presentation.model.ViewConversation

@Keep
enum class NotificationConversationType { NOTIFICATION, CONVERSATION }

/**
 * One row of the chat tab: a chat (viewConversation) or a notification entry (amnotification);
 * type is the NotificationConversationType's name.
 */
@Keep
data class NotificationConversation(
    val type: String,
    val viewConversation: ViewConversation? = null,
    val amnotification: AMNotification? = null,
    val timestamp: Long = 0,
    val top: Long = 0
)

/**
 * The space's notification entries (the interaction entry first) followed by its chats, pinned chats
 * first, then the newest.
 */
fun CoterieCacheInfo.mergeConversationAndNotification(): ArrayList<NotificationConversation> {
    val result = ArrayList<NotificationConversation>()
    (listOfNotNull(interactMessage) + (notifications ?: emptyList())).forEach {
        // Notifications keep their given order and always come before the chats, whatever their
        // createTime; a null interactMessage or a null notifications list adds nothing.
        result.add(NotificationConversation(NotificationConversationType.NOTIFICATION.name, amnotification = it, timestamp = it.createTime))
    }
    /**
     * Only chats are sorted, by higher top first and then newer timestamp, so top 1 with timestamp
     * 5 comes before top 0 with timestamp 99.
     */
    conversations.sortedWith(compareByDescending<ViewConversation> { it.top }.thenByDescending { it.timestamp }).forEach {
        result.add(NotificationConversation(NotificationConversationType.CONVERSATION.name, viewConversation = it, timestamp = it.timestamp, top = it.top))
    }
    return result
}

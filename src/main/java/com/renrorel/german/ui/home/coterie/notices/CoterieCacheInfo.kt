package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

import com.renrorel.german.im.presentation.model.ViewConversation

/**
 * Only conversations is fixed at construction; notifications and interactMessage may be replaced
 * or left null.
 */
@Keep
data class CoterieCacheInfo(
    val conversations: List<ViewConversation>,
    var notifications: List<AMNotification>?,
    var interactMessage: AMNotification? = null
)

/**
 * Unread chat messages of the space.
 */
fun imUnreadCount(info: CoterieCacheInfo): Int = info.conversations.sumOf { it.unread }

/**
 * Unread chat messages plus the notifications that show an unread count.
 */
fun spaceUnreadCount(info: CoterieCacheInfo): Int {
    val notifications = (info.notifications ?: emptyList()) + listOfNotNull(info.interactMessage)
    return imUnreadCount(info) + notifications.filter { it.unReadShowType == 1 }.sumOf { it.unReadCount }
}

/*
 * Merges conversations and stored notification rows into one map keyed by identifier. Each
 * CoterieCacheInfo holds every conversation with that identifier, plus the notification list and
 * interact message built from that identifier's notification row.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.db.notification.UvwNotification
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.ui.home.coterie.notices.CoterieCacheInfo
import io.reactivex.functions.BiFunction
import java.util.concurrent.ConcurrentHashMap

internal object ConversationCacheBuilder : BiFunction<List<ViewConversation>, List<UvwNotification>, ConcurrentHashMap<String, CoterieCacheInfo>> {
    override fun apply(conversations: List<ViewConversation>, cacheNotifications: List<UvwNotification>): ConcurrentHashMap<String, CoterieCacheInfo> {
        // Groups conversations by identifier. The first one creates an entry and later ones are
        // appended to its list, so two conversations with identifier A give one entry holding
        // both; the cast works because the list is created here with mutableListOf.
        val map = conversations.fold(mutableMapOf<String, CoterieCacheInfo>()) { acc, conversation ->
            acc[conversation.identifier] = acc[conversation.identifier]?.apply {
                (this.conversations as MutableList).add(conversation)
            } ?: CoterieCacheInfo(mutableListOf(conversation), null, null)
            acc
        }

        // Rows with an empty identifier are dropped; if an identifier repeats, the later row
        // overwrites notifications and interactMessage.
        cacheNotifications.filter {
            it.identifier.isNotEmpty()
        }.forEach {
            // An identifier that has notifications but no conversation still gets an entry, with
            // an empty conversation list.
            map[it.identifier] = map[it.identifier]?.apply {
                notifications = ChatListRepository.buildNotificationList(it)
                interactMessage = ChatListRepository.buildInteractNotification(it)
            } ?: CoterieCacheInfo(mutableListOf(), ChatListRepository.buildNotificationList(it), ChatListRepository.buildInteractNotification(it))
        }

        // The result is copied into a ConcurrentHashMap, the type this function returns.
        return ConcurrentHashMap<String, CoterieCacheInfo>().apply { this.putAll(map) }
    }
}

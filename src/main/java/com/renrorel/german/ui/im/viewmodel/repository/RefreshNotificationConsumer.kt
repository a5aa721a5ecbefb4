/*
 * Handles freshly fetched AggregationMessages for one identifier. It marks cloud notifications as
 * loaded, saves them for the signed-in user, and queues a RefreshNotificationByIdentifier event
 * that carries a new cache entry.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.im.presentation.dispatch.RefreshNotificationByIdentifierParams
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.home.coterie.notices.AggregationMessages
import com.renrorel.german.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal class RefreshNotificationConsumer(val identifier: String) : Consumer<AggregationMessages> {
    override fun accept(t: AggregationMessages) {
        logDebug("pianrong", "cloudNotification")
        // This is posted before the user check, so loading is signalled even with no signed-in
        // user; in that case nothing is saved or queued.
        ChatListRepository.cloudNotificationLoaded.postValue(true)
        SessionStore.user?.id?.let { id ->
            ChatListRepository.saveNotification(ChatListRepository.buildNotificationEntity(id, identifier, t))
            // The entry has an empty conversation list; only the notifications and the interact
            // message come from the response.
            val cacheInfo = CoterieCacheInfo(ArrayList<ViewConversation>(), t.notifications,
                    ChatListRepository.buildInteractMessage(identifier, t))
            // The event is applied by the RefreshNotificationByIdentifier branch of
            // EventDispatchConsumer.
            ChatListRepository.postEvent(ChatListEvent.RefreshNotificationByIdentifier,
                    RefreshNotificationByIdentifierParams(identifier, cacheInfo))
        }
    }

}

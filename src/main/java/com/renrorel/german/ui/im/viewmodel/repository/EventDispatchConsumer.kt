/*
 * Applies a batch of queued chat-list events to ChatListRepository and then republishes the cached
 * conversation map. Each pair carries an event kind and a payload. The payload is type-checked
 * against its kind, and only if it matches is it passed to the repository handler for that kind.
 * Events whose payload has the wrong type, and kinds with no branch here, are skipped silently.
 * After the whole batch has been applied, the current coterieCacheLiveData value is posted once,
 * so a batch of many events leads to one republish rather than one per event.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.db.ImDraft
import com.renrorel.german.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.german.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.german.im.presentation.dispatch.RefreshNotificationByIdentifierParams
import com.renrorel.german.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.german.im.presentation.dispatch.SetConversationNotifyParams
import com.renrorel.german.im.presentation.dispatch.TagReadOrUnReadConversationParams
import com.renrorel.german.im.presentation.dispatch.UpdateConversationListParams
import com.renrorel.german.im.presentation.dispatch.UpdateConversationUnReadCountParams
import com.renrorel.german.im.presentation.event.NewNotice
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal object EventDispatchConsumer : Consumer<List<Pair<ChatListEvent, Any?>>> {
    override fun accept(t: List<Pair<ChatListEvent, Any?>>) {
        // Events are handled one after another in the batch's order, and each kind name is logged
        // first.
        t.forEach { pair ->
            logDebug("pianrong", pair.first.name)
            when (pair.first) {
                // Every branch checks the payload type before casting. A null or mismatched
                // payload, such as a String sent with DismissGroup, leaves the event unhandled and
                // does not throw.
                ChatListEvent.DismissGroup -> if (pair.second is ViewConversation) {
                    ChatListRepository.onDismissGroup(pair.second as ViewConversation)
                }
                ChatListEvent.ClearChatHistory -> if (pair.second is String) {
                    ChatListRepository.onClearChatHistory(pair.second as String)
                }
                ChatListEvent.RemoveOrRevokeMessage -> if (pair.second is RemoveOrRevokeMessageParams) {
                    ChatListRepository.onRemoveOrRevokeMessage(pair.second as RemoveOrRevokeMessageParams)
                }
                ChatListEvent.UpdateDraftMessage -> if (pair.second is ImDraft) {
                    ChatListRepository.onUpdateDraftMessage(pair.second as ImDraft)
                }
                ChatListEvent.ReceiveNewMessage -> if (pair.second is ReceiveNewMessageParams) {
                    ChatListRepository.onReceiveNewMessage(pair.second as ReceiveNewMessageParams)
                }
                ChatListEvent.UpdateConversationUnReadCount -> if (pair.second is UpdateConversationUnReadCountParams) {
                    ChatListRepository.onUpdateConversationUnReadCount(pair.second as UpdateConversationUnReadCountParams)
                }
                ChatListEvent.TagReadOrUnReadConversation -> if (pair.second is TagReadOrUnReadConversationParams) {
                    ChatListRepository.onTagReadOrUnReadConversation(pair.second as TagReadOrUnReadConversationParams)
                }
                // Only the params' conversationList is passed on.
                ChatListEvent.UpdateConversationList -> if (pair.second is UpdateConversationListParams) {
                    ChatListRepository.updateConversationList(
                            conversationList = (pair.second as UpdateConversationListParams).conversationList)
                }
                ChatListEvent.ReceiveNotification -> if (pair.second is NewNotice) {
                    ChatListRepository.onReceiveNotification(pair.second as NewNotice)
                }
                ChatListEvent.ReadNotification -> if (pair.second is ReadNotificationParams) {
                    ChatListRepository.onReadNotification(pair.second as ReadNotificationParams)
                }
                ChatListEvent.SetConversationNotify -> if (pair.second is SetConversationNotifyParams) {
                    ChatListRepository.onSetConversationNotify(pair.second as SetConversationNotifyParams)
                }
                ChatListEvent.RefreshNotificationByIdentifier -> if (pair.second is RefreshNotificationByIdentifierParams) {
                    ChatListRepository.onRefreshNotificationByIdentifier(pair.second as RefreshNotificationByIdentifierParams)
                }
                else -> {
                }
            }
        }
        // An empty batch posts nothing. Any non-empty batch republishes the map, even if every
        // event in it was skipped. This is how RePostAllConversationMap takes effect, since it has
        // no branch above and lands in the empty else.
        if (t.size > 0) {
            logDebug("pianrong", "post" + t.size)
            logDebug("pianrong", "post" + t.hashCode())
            // The LiveData value is read after all handlers have run. If it has no value yet,
            // nothing is posted.
            ChatListRepository.coterieCacheLiveData.value?.let {
                logDebug("postAllConversation", "queue size:" + it.size)
                ChatListRepository.allConversationPoster.post(it)
            }
        }
    }

}

/*
 * Finds the latest list-worthy message of one conversation, then continues through a conversation
 * list. If the loaded page has 30 or more messages, or the cloud history is already marked fully
 * loaded, it uses the last message that passes isListContentMessage. Otherwise it pulls up to 30
 * older messages from the server, starting at anchorMessage. Every path, whether it succeeds or
 * fails, ends by calling ChatListRepository.fetchLastMessagesFor with the list it was given, so a
 * failure on this conversation does not stop the walk.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.isListContentMessage
import com.renrorel.german.store.IMPreferencesStore
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum

class MessageHistoryCallback(private val conversation: ViewConversation,
                                     private val list: List<ViewConversation>, private val anchorMessage: IMMessage) : RequestCallback<List<IMMessage>> {
    override fun onSuccess(param: List<IMMessage>) {
        onHistoryLoaded(param)
    }

    override fun onFailed(code: Int) {
        ChatListRepository.fetchLastMessagesFor(list)
    }

    override fun onException(exception: Throwable?) {
        ChatListRepository.fetchLastMessagesFor(list)
    }

    fun onHistoryLoaded(list: List<IMMessage>) {
        // For example, a 12-message page whose history is not yet marked complete skips this
        // branch and goes to the server pull below.
        if (list.size >= 30 || IMPreferencesStore.isCloudMessageAllLoaded(conversation.id)) {
            // If no message in the page matches, nothing is updated, but the walk still continues
            // below.
            list.map { NimMessage(it) }.findLast { it.isListContentMessage() }?.let {
                ChatListRepository.updateLastMessage(conversation, it)
                // Queuing RePostAllConversationMap makes the next event batch non-empty, so
                // EventDispatchConsumer republishes the map with the updated last message.
                ChatListRepository.postEvent(ChatListEvent.RePostAllConversationMap,true)
            }
            ChatListRepository.fetchLastMessagesFor(this@MessageHistoryCallback.list)
        } else if (!IMPreferencesStore.isCloudMessageAllLoaded(conversation.id)) {
            // Pulls at most 30 messages in the QUERY_OLD direction from anchorMessage.
            NIMClient.getService(MsgService::class.java)
                    .pullMessageHistoryEx(anchorMessage, 0L, 30, QueryDirectionEnum.QUERY_OLD, true)
                    .setCallback(object : RequestCallback<List<IMMessage>> {
                        override fun onSuccess(param: List<IMMessage>) {
                            onHistoryLoaded(param)
                        }

                        fun onHistoryLoaded(list: List<IMMessage>) {
                            // A page shorter than 30 is taken as the end of history. The
                            // conversation is marked fully loaded, so later calls go through the
                            // first branch.
                            if (list.size < 30) {
                                IMPreferencesStore.markCloudMessageAllLoaded(conversation.id)
                            }
                            // Here the first matching message is used, unlike the findLast above.
                            list.map { NimMessage(it) }.find { it.isListContentMessage() }?.let {
                                ChatListRepository.updateLastMessage(conversation, it)
                                ChatListRepository.postEvent(ChatListEvent.RePostAllConversationMap,true)
                            }
                            ChatListRepository.fetchLastMessagesFor(this@MessageHistoryCallback.list)
                        }

                        // Failures in the pull skip this conversation and move on to the rest of
                        // the list.
                        override fun onFailed(code: Int) {
                            ChatListRepository.fetchLastMessagesFor(this@MessageHistoryCallback.list)
                        }

                        override fun onException(exception: Throwable?) {
                            ChatListRepository.fetchLastMessagesFor(this@MessageHistoryCallback.list)
                        }

                    })
        }
    }
}

/*
 * Wraps each received IM message in NimMessage and drops those without a session id. It then sends
 * the same filtered list to three receivers: the greenrobot EventBus, the chat list repository and
 * the ChatEventBus subject. Nothing is posted while the team service is unavailable or no IM
 * account is stored.
 */
package com.renrorel.german.im.presentation.event

import com.renrorel.german.im.presentation.dispatch.MessageListParams
import com.renrorel.german.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.im.viewmodel.repository.ChatEventBus
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.utils.logDebug
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.team.TeamService
import org.greenrobot.eventbus.EventBus

class OnNewMessageRecv : Observer<List<IMMessage>> {

    private val MESSAGE = 1;//消息

    override fun onEvent(t: List<IMMessage>) {
        // This check runs before the account check, so no wrapping or posting happens when the SDK
        // team service cannot be obtained.
        if (NIMClient.getService(TeamService::class.java) == null) {
            return;
        }
        logDebug("OnNewMessageRecv","onEvent start ${Thread.currentThread().name}")
        val messageList = arrayListOf<NimMessage>()
        if (SessionStore.imAccount.isNullOrEmpty()) {
            return
        }

        val items = t.map { NimMessage(it) }

        for (it in items) {
            // Example: of three messages, one with a null session id, two are posted. If every
            // message is dropped, an empty list is still posted.
            if (it.sessionId.isNullOrEmpty()) {
                continue
            }
            messageList.add(it)
        }

        // All three receivers get the same ArrayList instance, so a mutation made by one receiver
        // is seen by the others.
        EventBus.getDefault().post(MessageListParams(messageList))
        ChatListRepository.postEvent(
            ChatListEvent.ReceiveNewMessage,
            ReceiveNewMessageParams(messages = messageList)
        )
        ChatEventBus.nimMessagesSubject.onNext(messageList)

        logDebug("OnNewMessageRecv","onEvent end ${Thread.currentThread().name}")
    }
}

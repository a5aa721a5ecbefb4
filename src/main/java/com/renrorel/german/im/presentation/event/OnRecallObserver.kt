/*
 * Turns a revoke notification into a local recall message. It clears stored mentions and looks up
 * the self, sender and recaller team members. It then puts a RecallMessage attachment on the
 * message and inserts it through TeamSessionManager. The remove event and the (original, inserted)
 * pair are published only when the insertion returns a message.
 */
package com.renrorel.german.im.presentation.event

import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.german.im.presentation.model.CustomMessageType
import com.renrorel.german.im.presentation.model.ImRecallMessage
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.RecallMessage
import com.renrorel.german.im.presentation.model.RecallUser
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.im.viewmodel.repository.ChatEventBus
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification

class OnRecallObserver : Observer<RevokeMsgNotification> {
    override fun onEvent(notify: RevokeMsgNotification?) {
        notify ?: return
        if (SessionStore.imAccount.isNullOrEmpty()) {
            return
        }

        val msg = notify.message
        val sessionId = msg.sessionId
        if (sessionId.isNullOrEmpty()) {
            return
        }

        val message = NimMessage(notify.message)
        // Mentions are cleared before the member lookups, so they are removed even when a later
        // lookup returns null and the method exits.
        notify.message.uuid?.let { IMPreferencesStore.removeMentionsByMessageId(it) }
        val teamSelfMember = TeamSessionManager.getSelfMember(sessionId) ?: return
        val sender = TeamSessionManager.getTeamMember(sessionId, msg.fromAccount) ?: return
        val recaller =
            TeamSessionManager.getTeamMember(sessionId, notify.revokeAccount) ?: return

        val revokeUser = RecallUser(recaller.userId, recaller.nickname, recaller.role)
        var sendUser: RecallUser? = null
        // If A recalls their own message, sendUser stays null. If B recalls A's message,
        // revokeUser is B and sendUser is A.
        if (sender.userId != recaller.userId) {
            sendUser = RecallUser(sender.userId, sender.nickname, sender.role)
        }
        // True when the current member did the recall. The value goes to insertCustomMessage and
        // onto the inserted message's isSelf.
        val isMineRevoke = teamSelfMember.userId == recaller.userId
        val isTextMessage = message.type == NimMessage.NimMessageType.Text
        // Only text messages keep content, taken from NimMessage.toString(); other types carry
        // just the users.
        val recallMsg =
            if (isTextMessage) RecallMessage(revokeUser, sendUser, message.toString())
            else RecallMessage(revokeUser, sendUser)
        val customAttachment = ImRecallMessage(CustomMessageType.recall, recallMsg)
        // Setting the attachment before insertion means the object later passed in
        // RemoveOrRevokeMessageParams already carries the recall attachment.
        message.message?.let { it.attachment = customAttachment }
        val localMsg = TeamSessionManager.insertCustomMessage(message.message, null, isMineRevoke)
        localMsg?.let {
            //移除原有消息列表的消息。
            ChatListRepository.postEvent(
                ChatListEvent.RemoveOrRevokeMessage,
                RemoveOrRevokeMessageParams(message.sessionId, message.message)
            )
            ChatEventBus.messagePairSubject.onNext(
                Pair(
                    message,
                    it.apply { isSelf = isMineRevoke })
            )
        }
    }
}

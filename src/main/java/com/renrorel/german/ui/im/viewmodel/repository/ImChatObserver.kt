/*
 * Gives a chat screen its own names for ChatEventBus's subjects. Each getter reads the bus
 * property on every access, so a subscriber always gets whatever subject the bus holds at that
 * moment.
 */
package com.renrorel.german.ui.im.viewmodel.repository

/**
 * What an open chat follows, under the chat screen's names for ChatEventBus's streams: messages that
 * arrived, a dismissed group, changed conversations, a deleted conversation (its id), a cleared
 * history (the conversation's id), a recalled message with the notice that replaces it.
 */
object ImChatObserver {
    val receivedMessages get() = ChatEventBus.nimMessagesSubject
    val dismissGroup get() = ChatEventBus.conversationSubject
    val updateConversation get() = ChatEventBus.conversationListSubject
    val deleteConversation get() = ChatEventBus.refreshSubject
    val clearHistory get() = ChatEventBus.identifierSubject
    val revokeMessage get() = ChatEventBus.messagePairSubject
}

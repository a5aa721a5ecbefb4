/*
 * Each function forwards to an existing IMPreferencesStore flag under the name the chat code uses,
 * so both names read and write the same stored state.
 */
package com.renrorel.german.store

import com.renrorel.german.ui.im.holder.MentionMessage

// The names the chat code calls on IMPreferencesStore, over the flags the store already keeps.

/** The history was cleared here, so nothing older is read back, neither locally nor from the server. */
fun IMPreferencesStore.isLocalHistoryEnd(conversationId: String): Boolean = isHistoryCleared(conversationId)

/**
 * True once setRemoteHistoryEnd (markCloudMessageAllLoaded) has been called for the conversation.
 */
fun IMPreferencesStore.isRemoteHistoryEnd(conversationId: String): Boolean = isCloudMessageAllLoaded(conversationId)

fun IMPreferencesStore.setRemoteHistoryEnd(conversationId: String) = markCloudMessageAllLoaded(conversationId)

/** A message in a chat brings a deleted chat back to the list. */
fun IMPreferencesStore.markSessionActive(conversationId: String) = unmarkChatDeleted(conversationId)

fun IMPreferencesStore.clearMentionMe(conversationId: String) = removeMentionsByGroup(conversationId)

/** Null clears the chat's pending mentions. */
fun IMPreferencesStore.saveMentionMessage(conversationId: String, mention: MentionMessage?) {
    // Otherwise the mention is added; only the mention itself is passed on, not the conversation
    // id.
    if (mention == null) removeMentionsByGroup(conversationId) else addMentionMessage(mention)
}

/*
 * Pairs a conversation id with its unread count as one parameter.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class UpdateConversationUnReadCountParams(val conversationId: String, val unReadCount: Int)

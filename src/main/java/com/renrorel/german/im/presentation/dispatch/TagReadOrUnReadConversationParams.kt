/*
 * Pairs a conversation id with a flag that marks it unread or read.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class TagReadOrUnReadConversationParams constructor(val conversationId: String, val isUnRead: Boolean)

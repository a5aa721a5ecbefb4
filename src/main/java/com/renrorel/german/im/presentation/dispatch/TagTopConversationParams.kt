/*
 * Pairs a conversation id with a Long timestamp used to tag it as top.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class TagTopConversationParams constructor(val conversationId: String, val tagTopTime: Long)

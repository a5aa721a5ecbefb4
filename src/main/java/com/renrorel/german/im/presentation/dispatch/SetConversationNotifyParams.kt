/*
 * Pairs a conversation id with a flag that switches its notifications on or off.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class SetConversationNotifyParams constructor(val conversationId: String, val notify: Boolean)

/*
 * Wraps one ReplyMessage and exposes it through the read-only replyMessage property.
 */
package com.renrorel.german.ui.notify

import com.renrorel.german.api.response.ReplyMessage

class ReplyMessageHolder(replyMessageModel: ReplyMessage) {

    val replyMessage = replyMessageModel
}

/*
 * Retries an image message through retryMessageById, passing the message id only when its status
 * is SendSucc and an empty id for every other status.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.ViewImageMessage

class ResendMessageAction(val owner: MessageClickListener, private val data: ViewImageMessage) : () -> Unit {

    override fun invoke() {
        resendMessage()
    }

    private fun resendMessage() {
        val sendSucc = data.success == NimMessage.Status.SendSucc
        val messageId = if (sendSucc) data.msgId else ""
        retryMessageById(owner.activity, messageId, true)
    }
}

/*
 * Base for custom message attachments: each subclass passes a CustomMessageType, and toJson hands
 * the whole object to CustomAttachParser's serializer.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment

@Keep
abstract class IMCustomAttachment(
        val type:CustomMessageType
): MsgAttachment {

    override fun toJson(send: Boolean): String {
        // The send flag is not read, so the same JSON results whether or not the message is being
        // sent.
        return CustomAttachParser.serializer.toJson(this)
    }
}

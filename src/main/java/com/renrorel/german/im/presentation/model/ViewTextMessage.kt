/*
 * Display model for a text chat message, with the same shape as the image model. One constructor
 * maps a received NimMessage, including its content and remote extension. The other builds an
 * outgoing message of one's own in Sending state. copy and clone duplicate an existing instance.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import com.renrorel.german.extension.TimeFormatUtils
import com.netease.nimlib.sdk.msg.model.IMMessage

@Keep 
class ViewTextMessage : BaseViewMessage, Cloneable {

    constructor()

    constructor(msg: NimMessage, conversationType: String?) {
        msgId = msg.msgId
        sessionId = msg.sessionId
        userId = msg.fromAccount
        self = msg.isSelf
        time = TimeFormatUtils.formatHourOfTimestamp(msg.time)
        content = msg.content
        success = msg.status
        face = ""
        remoteEx = msg.remoteEx
        sessionType = conversationType
        message = msg.message
        // An extension map seeded with hasRead false is created only when the message has none.
        if (message?.localExtension == null) {
            message?.let {
                it.localExtension = HashMap<String, Any>().apply {
                    put("hasRead", false)
                    put("read", readcount)
                }
            }
        }
        timestamp = msg.time
        readcount = msg.readcount
    }

    /**
     * 本地用
     */
    constructor(msgId: String, sessionId: String, userId: String, content: String, remoteEx: Map<String, Any?>?, conversationType: String?, msg: IMMessage?) {
        this.msgId = msgId
        self = true
        time = TimeFormatUtils.formatHourOfTimestamp(System.currentTimeMillis())
        success = NimMessage.Status.Sending
        this.sessionId = sessionId
        this.userId = userId
        this.content = content
        this.remoteEx = remoteEx
        this.sessionType = conversationType
        // A given IMMessage gets an empty extension map if it has none; a null msg leaves message
        // null.
        this.message = msg?.apply {
            if (localExtension == null) {
                localExtension = HashMap<String, Any>()
            }
        }
        timestamp = msg?.time ?: System.currentTimeMillis()
    }

    var content = ""
    var remoteEx: Map<String, Any?>? = null

    fun copy(old: ViewTextMessage) {
        super.copy(old)
        this.content = old.content
        // remoteEx is assigned by reference, so both instances share the same map.
        this.remoteEx = old.remoteEx
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ViewTextMessage = super.clone() as ViewTextMessage
}

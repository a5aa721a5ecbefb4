/*
 * Display model for an image chat message, built either from a received NimMessage or locally for
 * an image being sent. The received path copies ids, sender, status and time from the message,
 * plus only those image fields it actually has. The local path marks the message as its own, in
 * Sending state, and uses the given url as both url and path. getImage picks what to display, and
 * copy or clone duplicate an existing instance.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import com.renrorel.german.extension.TimeFormatUtils
import com.netease.nimlib.sdk.msg.model.IMMessage

@Keep 
class ViewImageMessage : BaseViewMessage, Cloneable {

    constructor()

    constructor(msg: NimMessage, conversationType: String?) {
        msgId = msg.msgId
        sessionId = msg.sessionId
        userId = msg.fromAccount
        self = msg.isSelf
        time = TimeFormatUtils.formatHourOfTimestamp(msg.time)
        success = msg.status
        timestamp = msg.time
        face = ""
        // Each image field is set only when non-null, so missing ones keep their defaults.
        msg.image?.let { image ->
            image.url?.let { url = it }
            image.width?.let { w = it }
            image.height?.let { h = it }
            image.path?.let { path = it }
            image.thumbUrl?.let { thumb = it }
            image.ext?.let { ext = it }
        }
        this.sessionType = conversationType
        this.message = msg.message
        // The extension map is created only when absent, so any extension the message already
        // carries is kept.
        if (message?.localExtension == null) {
            message?.let {
                it.localExtension = HashMap<String, Any>().apply {
                    put("hasRead", false)
                    put("read", readcount)
                }
            }
        }
        readcount = msg.readcount
    }

    /**
     * 本地用
     */
    constructor(msgId: String, sessionId: String, userId: String, url: String, w: Long, h: Long, conversationType: String?, msg: IMMessage?) {
        this.msgId = msgId
        self = true
        time = TimeFormatUtils.formatHourOfTimestamp(System.currentTimeMillis())
        success = NimMessage.Status.Sending
        this.sessionId = sessionId
        this.userId = userId
        this.w = w
        this.h = h
        this.path = url
        this.url = url
        this.sessionType = conversationType
        this.message = msg?.apply {
            if (localExtension == null) {
                localExtension = HashMap<String, Any>()
            }
        }
        // Without an IMMessage, the timestamp falls back to the current clock.
        timestamp = msg?.time ?: System.currentTimeMillis()
    }

    var url = ""
    var w: Long = 0
    var h: Long = 0

    var path = ""
    var thumb = ""
    var ext = ""

    fun getImage(): String? {
        // Prefers url, then path: a blank url with path "a.jpg" returns "a.jpg", and both blank
        // gives null.
        return if (url.isNotBlank()) url else if (path.isNotBlank()) path else null
    }

    fun copy(old: ViewImageMessage) {
        super.copy(old)
        this.url = old.url
        this.w = old.w
        this.h = old.h
        this.path = old.path
        this.thumb = old.thumb
        this.ext = old.ext
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ViewImageMessage = super.clone() as ViewImageMessage
}

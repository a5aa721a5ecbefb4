/*
 * Mutable base model for a chat message in the UI. It holds ids, sender and session info, send
 * status, display time, the underlying IMMessage, the avatar and the selection state. Fields start
 * as empty strings, zero, false or null so an instance can be filled in field by field, and copy
 * moves every stored field over from another instance.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import com.netease.nimlib.sdk.msg.model.IMMessage

@Keep
open class BaseViewMessage {

    var msgId = ""
    var success = NimMessage.Status.SendSucc
    var identifier = ""
    var sessionId = ""
    var userId = ""
    var isSelf = false
    /** The Java-style name (setSelf) some constructors use. */
    var self: Boolean
        get() = isSelf
        /**
         * On the JVM, isSelf already creates a setSelf setter, so this setter needs another name
         * or the two would clash.
         */
        @JvmName("assignSelf") set(value) { isSelf = value }
    var time = ""
    var sessionType: String? = ""
    var message: IMMessage? = null

    var face = ""
    var timestamp = 0L
    var spaceName = ""
    var user: TeamMemberInfo? = null

    /**
     * 消息是否可以选择
     */
    var checkBoxVisible: Boolean = false

    var readcount: Int = 0

    /**
     * This is a shallow copy, so message and user end up pointing to the same objects as in old.
     * self is not assigned because it reads isSelf.
     */
    fun copy(old: BaseViewMessage) {
        this.readcount = old.readcount
        this.msgId = old.msgId
        this.success = old.success
        this.identifier = old.identifier
        this.sessionId = old.sessionId
        this.userId = old.userId
        this.isSelf = old.isSelf
        this.time = old.time
        this.sessionType = old.sessionType
        this.message = old.message

        this.face = old.face
        this.timestamp = old.timestamp
        this.spaceName = old.spaceName
        this.user = old.user
        this.checkBoxVisible = old.checkBoxVisible
    }

}

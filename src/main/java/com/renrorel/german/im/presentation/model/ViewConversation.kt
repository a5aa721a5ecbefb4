/*
 * Holds the mutable state of one conversation row: identity, display data, mute and notify flags,
 * unread count, ordering timestamps, the last message and an optional draft. addDraft and
 * deleteDraft keep hasDraft in step with imDraft, so the draft should change only through them.
 * copy refreshes an existing instance in place and clone makes a shallow duplicate; both leave
 * nested objects shared between the two instances.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import com.renrorel.german.db.ImDraft

import java.io.Serializable

@Keep
class ViewConversation : Serializable, Cloneable {
    var identifier = ""
    var id = ""
    var avatar = ""
    var avatarRound = 0
    var cName: String? = ""
    var memberCount = 0
    var isMute = false
    var messageNotify = true
    var type = ""
    var chat_type: String = ""
    var c2: NimC2CProfile = NimC2CProfile()
    var self: NimC2CProfile = NimC2CProfile()
    var space_tid: String? = null
    var isMyTeam: Boolean = true
    var ext: Map<String, Any>? = null
    var unread = 0
    var timestamp: Long = 0
    var top: Long = 0
    var lastMessage: NimMessage? = null
    var needGetLastMsg = false
    var hasDraft = false
    var imDraft: ImDraft? = null


    fun deleteDraft() {
        imDraft = null
        hasDraft = false
    }


    fun addDraft(imDraft: ImDraft) {
        this.imDraft = imDraft
        hasDraft = true
    }


    /**
     * Overwrites every field with the value from new by plain assignment, so c2, self, ext,
     * lastMessage and imDraft end up shared with new rather than duplicated.
     */
    fun copy(new: ViewConversation) {
        identifier = new.identifier
        id = new.id
        avatar = new.avatar
        avatarRound = new.avatarRound
        cName = new.cName
        memberCount = new.memberCount
        isMute = new.isMute
        messageNotify = new.messageNotify
        type = new.type
        chat_type = new.chat_type
        c2 = new.c2
        self = new.self
        space_tid = new.space_tid
        isMyTeam = new.isMyTeam
        ext = new.ext
        unread = new.unread
        timestamp = new.timestamp
        top = new.top
        lastMessage = new.lastMessage
        needGetLastMsg = new.needGetLastMsg
        hasDraft = new.hasDraft
        imDraft = new.imDraft
    }

    public override fun clone(): ViewConversation {
        return super.clone() as ViewConversation
    }

}

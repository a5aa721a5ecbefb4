/*
 * Describes a request to join a chat, with JSON key names set by @SerializedName. applyInfo,
 * chatId and identifier are private, so once the object is built they are visible only to
 * serialization and toString. equals and hashCode cover all five fields, and inviteMembers is
 * compared as an ordered list.
 */
package com.renrorel.german.ui.im.event

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class JoinChat(
    @SerializedName("apply_info")
    private val applyInfo: String? = null,
    @SerializedName("chat_id")
    private val chatId: String,
    private val identifier: String,
    val tid: String? = null,
    @SerializedName("invite_members")
    val inviteMembers: List<String>? = null
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JoinChat) return false
        return applyInfo == other.applyInfo && chatId == other.chatId
                && identifier == other.identifier && tid == other.tid
                && inviteMembers == other.inviteMembers
    }

    override fun hashCode(): Int {
        var result = applyInfo?.hashCode() ?: 0
        // chatId and identifier are non-null, so unlike the other fields they are hashed without a
        // null fallback.
        result = 31 * result + chatId.hashCode()
        result = 31 * result + identifier.hashCode()
        result = 31 * result + (tid?.hashCode() ?: 0)
        result = 31 * result + (inviteMembers?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "JoinChat(applyInfo=$applyInfo, chatId=$chatId, identifier=$identifier, tid=$tid" +
                ", inviteMembers=$inviteMembers)"
    }
}

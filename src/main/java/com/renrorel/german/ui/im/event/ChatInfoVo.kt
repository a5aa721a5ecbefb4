/*
 * Holds one chat's details as filled in from JSON, with @SerializedName mapping snake_case keys
 * onto the properties. The public properties have private setters, so other code can read them but
 * not change them, while audit, createTime, isCondition and limitNum are fully private. Values
 * therefore arrive only through reflection-based deserialization such as Gson's. equals, hashCode
 * and toString are written by hand and each covers all thirteen fields.
 */
package com.renrorel.german.ui.im.event

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ChatInfoVo : Serializable {
    var avatar: String? = null
        private set
    @SerializedName("chat_member_number")
    var chatMemberNumber: String? = null
        private set
    @SerializedName("chat_name")
    var chatName: String? = null
        private set
    @SerializedName("chat_type")
    var chatType: Int = 0
        private set
    var conditions: List<Condition>? = null
        private set
    var id: String? = null
        private set
    var intro: String? = null
        private set
    @SerializedName("show_type")
    var showType: Int = 0
        private set
    var tid: String? = null
        private set
    /**
     * These four fields are only read inside equals, hashCode and toString, yet they still decide
     * whether two instances are equal.
     */
    private var audit: Int = 0
    @SerializedName("create_time")
    private var createTime: String? = null
    @SerializedName("is_condition")
    private var isCondition: Int = 0
    @SerializedName("limit_num")
    private var limitNum: String? = null

    /**
     * Two chats are equal only if every field matches, the private ones included; conditions is
     * compared as a List, so Condition entries must match element by element and in the same
     * order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatInfoVo) return false
        return audit == other.audit && avatar == other.avatar
                && chatMemberNumber == other.chatMemberNumber
                && chatName == other.chatName && chatType == other.chatType
                && conditions == other.conditions
                && createTime == other.createTime && id == other.id
                && intro == other.intro && limitNum == other.limitNum
                && showType == other.showType && isCondition == other.isCondition
                && tid == other.tid
    }

    override fun hashCode(): Int {
        // The hash is seeded from audit and then folds in each field as 31 * result + fieldHash,
        // with null counting as 0; for example, audit = 1 and avatar = null give 31 * 1 + 0 = 31
        // after two steps.
        var result = audit.hashCode()
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + (chatMemberNumber?.hashCode() ?: 0)
        result = 31 * result + (chatName?.hashCode() ?: 0)
        result = 31 * result + chatType.hashCode()
        result = 31 * result + (conditions?.hashCode() ?: 0)
        result = 31 * result + (createTime?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (intro?.hashCode() ?: 0)
        result = 31 * result + (limitNum?.hashCode() ?: 0)
        result = 31 * result + showType.hashCode()
        result = 31 * result + isCondition.hashCode()
        result = 31 * result + (tid?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ChatInfoVo(audit=$audit, avatar=$avatar, chatMemberNumber=$chatMemberNumber" +
                ", chatName=$chatName, chatType=$chatType, conditions=$conditions, createTime=" +
                "$createTime, id=$id, intro=$intro, limitNum=$limitNum, showType=$showType" +
                ", isCondition=$isCondition, tid=$tid)"
    }
}

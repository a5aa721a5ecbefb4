/*
 * Describes a group chat as parsed by Gson: name, counts, joining conditions and members.
 * SerializedName maps snake_case JSON keys to camelCase properties, and unannotated properties use
 * their own names as keys.
 */
package com.renrorel.german.ui.im.event

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

/**
 * Keep stops shrinking tools from removing or renaming this class, which Gson reflection needs;
 * Java serialization of it also requires Condition and UserInfo to be serializable.
 */
@Keep
data class ChatInfo(val audit: Int,
    val avatar: String,
    @SerializedName(value = "chat_member_number")
    val chatMemberNumber: Int,
    @SerializedName(value = "chat_name")
    val chatName: String,
    @SerializedName(value = "chat_type")
    val chatType: Int,
    val conditions: List<Condition>,
    @SerializedName(value = "condition_type")
    val conditionType: Int,
    @SerializedName(value = "create_time")
    val createTime: String,
    val id: String,
    val identifier: String,
    val intro: String,
    @SerializedName(value = "is_condition")
    val isCondition: Int,
    @SerializedName(value = "limit_num")
    val limitNum: Int,
    val nickname: String,
    @SerializedName(value = "master_id")
    val masterId: String,
    val members: List<UserInfo>,
    @SerializedName(value = "show_type")
    val showType: Int,
    val tid: String) : Serializable

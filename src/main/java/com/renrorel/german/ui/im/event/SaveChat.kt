/*
 * Gathers the fields for saving a chat. Every property is nullable and defaults to null, so
 * callers name only what they set, and Gson by default leaves null fields out when serializing.
 */
package com.renrorel.german.ui.im.event

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SaveChat(
    val audit: Int? = null,
    val avatar: String? = null,
    @SerializedName("chat_id")
    val chatId: String? = null,
    @SerializedName("chat_name")
    val chatName: String? = null,
    @SerializedName("chat_type")
    val chatType: Int? = null,
    @SerializedName("condition_type")
    val conditionType: Int? = null,
    val conditions: List<Condition>? = null,
    val identifier: String? = null,
    val intro: String? = null,
    @SerializedName("limit_num")
    val limitNum: Int? = null,
    @SerializedName("member_ids")
    val memberIds: List<String>? = null,
    val nickname: String? = null
) : Serializable

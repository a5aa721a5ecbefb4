/*
 * Serializable member-update payload whose chat_id, member_id and update_type JSON keys map to
 * camelCase properties.
 */
package com.renrorel.german.ui.im.event

import com.google.gson.annotations.SerializedName
import com.renrorel.german.ui.login.Avatar
import java.io.Serializable

/**
 * Only updateType must be given; every other field defaults to null.
 */
data class UpdateChatMemberInfo(
    val identifier: String? = null,
    val avatar: Avatar? = null,
    @SerializedName("chat_id") val chatId: String? = null,
    @SerializedName("member_id") val memberId: String? = null,
    val nickname: String? = null,
    @SerializedName("update_type") val updateType: String
) : Serializable

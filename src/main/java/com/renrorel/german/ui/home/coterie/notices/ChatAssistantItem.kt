package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class ChatAssistantItem(
    var apply_status: Int,
    val assistant_type: Int,
    val avatar_url: String,
    val chat_name: String,
    val create_time: Int,
    val id: String,
    val info: String,
    val nickname: String
) : Serializable

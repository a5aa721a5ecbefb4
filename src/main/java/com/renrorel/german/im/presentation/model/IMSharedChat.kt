package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 分享群聊 Model
 */
@Keep
data class IMSharedChat (
        @SerializedName(value = "avatar_url")
        val avatarUrl:String,
        @SerializedName(value = "chat_id")
        val chatId:String,
        @SerializedName(value = "circle_identifier")
        val circleIdentifier : String,
        val desc:String,
        val name:String,
        val tid:String
):Serializable

/*
 * Holds an optional chat id, read from and written to the JSON key chat_id by Gson.
 */
package com.renrorel.german.ui.im.event

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ChatID(@SerializedName(value = "chat_id") var chatId: String? = null) : Serializable

/*
 * Serializable request holding a chat identifier, assistant id and changeable apply status.
 */
package com.renrorel.german.ui.im.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ApplyGroupChatVerifyRequest(val identifier: String,
    val chat_assistant_id: String,
    var apply_status: Int) : Serializable

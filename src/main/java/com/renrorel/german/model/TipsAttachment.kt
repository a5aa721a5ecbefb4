package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Kept for reflection; it is Serializable like Tip, so a Tip holding texts can be serialized.
 */
@Keep
class TipsAttachment(
    val id: String,
    val content: String,
    val comment_id: String,
    val attachments: Att
) : Serializable

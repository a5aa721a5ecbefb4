package com.renrorel.german.model

import androidx.annotation.Keep

/**
 * Kept for reflection; it is not Serializable although Tip is, so serializing a Tip holding texts
 * fails.
 */
@Keep
class TipsAttachment(
    val id: String,
    val content: String,
    val comment_id: String,
    val attachments: Att
)

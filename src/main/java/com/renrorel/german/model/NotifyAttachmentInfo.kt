/*
 * Describes one notification attachment: content type, URL, numeric type, width and height.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class NotifyAttachmentInfo(
    val contentType: String,
    val url: String,
    val type: Int,
    val width : Int,
    val height : Int
)

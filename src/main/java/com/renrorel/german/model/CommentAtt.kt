/*
 * Kept data class wrapping one ArrayList of AttachmentImage values.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class CommentAtt(
    val images: java.util.ArrayList<AttachmentImage>
)

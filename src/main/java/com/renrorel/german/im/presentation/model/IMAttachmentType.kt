/*
 * Enumerates the two values IMAttachment.type can take, written lowercase: image and file.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
enum class IMAttachmentType {
    image,
    file
}

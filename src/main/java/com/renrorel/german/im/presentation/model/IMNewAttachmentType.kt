/*
 * Enumerates two more attachment kinds, audio and video, kept apart from IMAttachmentType.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep
enum class IMNewAttachmentType {
    audio,
    video
}

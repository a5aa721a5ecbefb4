/*
 * Carries a video attachment's cover URL, serializable alongside the other IMAttachment detail
 * objects.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class IMAttachmentVideo (
        val cover_url :String
): Serializable

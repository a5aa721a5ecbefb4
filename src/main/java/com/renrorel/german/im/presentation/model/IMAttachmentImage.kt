/*
 * Carries an image attachment's URL as a non-null string, serializable inside IMAttachment.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class IMAttachmentImage (
        val url: String
): Serializable

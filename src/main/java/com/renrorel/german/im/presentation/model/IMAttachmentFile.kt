/*
 * Carries a file attachment's extension; it is Serializable because an IMAttachment holding it is
 * serialized whole.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class IMAttachmentFile (
        val ext: String
) : Serializable

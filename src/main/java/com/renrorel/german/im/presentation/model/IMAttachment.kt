/*
 * Describes one message attachment: a required type plus optional detail objects, each null unless
 * set, all serializable together.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class IMAttachment(
        val type: IMAttachmentType,
        val new_type:String? = null,
        val image: IMAttachmentImage? = null,
        val file: IMAttachmentFile? = null,
        val video: IMAttachmentVideo? = null,
        val audio: IMAttachmentAudio? = null
) : Serializable

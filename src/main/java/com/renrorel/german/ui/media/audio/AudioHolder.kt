/*
 * Wraps a single audio attachment and hands it back unchanged on request.
 */
package com.renrorel.german.ui.media.audio

import com.renrorel.german.model.AttachmentAudio

class AudioHolder(private val attachment: AttachmentAudio) {

    fun getAttachment(): AttachmentAudio {
        return attachment
    }

}

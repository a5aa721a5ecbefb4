/*
 * Carries an audio attachment's duration as a Double, serializable inside IMAttachment.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class IMAttachmentAudio (
       val duration:Double
): Serializable

/*
 * A serializable holder for a topic's audio or video attachment; type names the kind, and every
 * field may be null.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * The audio or video attached to the topic a notice or a search result shows ("new_attachment").
 */
@Keep
class NewNotifyAtt : Serializable {
    var type: Type? = null
    var audio: AttachmentAudio? = null
    var video: AttachmentVideo? = null

    enum class Type { audio, video }
}

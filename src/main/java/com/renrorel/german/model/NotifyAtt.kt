/*
 * A serializable holder for an image or file attachment: type names the kind, and url and filename
 * describe it; all are nullable.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * The image or file attached to the topic a notice or a search result shows ("attachment").
 */
@Keep
class NotifyAtt : Serializable {
    var type: Type? = null
    var url: String? = null
    var filename: String? = null

    enum class Type { image, file }
}

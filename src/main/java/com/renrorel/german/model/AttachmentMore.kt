/*
 * Serializable holder for per-kind attachment counts, a lastAttr value of any type, and a Topic.
 */
package com.renrorel.german.model

import java.io.Serializable

class AttachmentMore : Serializable {
    var audio: Int? = null
    var video: Int? = null
    var files: Int? = null
    var images: Int? = null
    var lastAttr: Any? = null

    var topic: Topic? = null
}

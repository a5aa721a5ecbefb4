/*
 * Request for the v2/spaces path with optional raw bytes and a color, both null until set.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseAppRequest
import java.io.Serializable

class PostCreateSpaceRequest : BaseAppRequest("v2/spaces"), Serializable {

    var bytes: ByteArray? = null
    var color: String? = null
}

/*
 * Image metadata whose fields are all nullable and default to empty or zero.
 */
package com.renrorel.german.im.presentation.model

import java.io.Serializable

class NimImage : Serializable {
    var md5: String? = ""
    var ext: String? = ""
    var url: String? = ""
    var path: String? = ""
    var thumbUrl: String? = ""
    var size: Long? = 0
    var w: Long? = 0
    var h: Long? = 0
    /**
     * Width and height are aliases, so setting width = 640 stores 640 in w.
     */
    var width: Long?
        get() = w
        set(value) { w = value }
    var height: Long?
        get() = h
        set(value) { h = value }
}

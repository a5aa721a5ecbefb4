/*
 * Serializable preview entry for a photo: URL plus an optional original flag, file size and source
 * flag.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class PhotoPreViewBean(val url: String,
                            val isOriginalPic: String? = null,
                       val fileSize: Long = 0,
                       val fromIm: Boolean = false): Serializable {
}

/*
 * Pairs a name with an Int resource value for a share entry's custom UI.
 */
package com.renrorel.german.share

import androidx.annotation.Keep

@Keep
data class CustomShareUI(
    val name: String,
    val res: Int
)

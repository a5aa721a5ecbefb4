/*
 * Holds one tip string; unlike most card classes here, it is not Serializable.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep

@Keep
data class PreViewNull(
    val previewNullTips: String
)

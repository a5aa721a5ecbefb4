/*
 * Holds fixed text, color and size, plus a mutable isEnable flag defaulting to true.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class SettingItemText(
        val text: String,
        val color: Int,
        val size: Float,
        var isEnable: Boolean = true
)

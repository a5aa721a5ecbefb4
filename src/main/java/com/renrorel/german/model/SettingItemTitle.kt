/*
 * Holds a title with defaults of white color, size 1f, lineHeight 0 and a null backgroundColor.
 */
package com.renrorel.german.model

import android.graphics.Color
import androidx.annotation.Keep

@Keep
data class SettingItemTitle(
        val title: String,
        val color: Int = Color.WHITE,
        val size: Float = 1f,
        val lineHeight: Int = 0,
        val backgroundColor: Int? = null
)

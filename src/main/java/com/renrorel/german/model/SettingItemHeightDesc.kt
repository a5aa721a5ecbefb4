/*
 * Requires title and action; color and textSize default to null, and isEnable to true.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class SettingItemHeightDesc(
    val title: String,
    val color: Int? = null,
    val isEnable: Boolean = true,
    val textSize: Float? = null,
    val action: String
)

/*
 * Only title is required; hide alone is mutable, and preview defaults to the string "null", not a
 * null reference.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class SettingItemNormal(
    val title: String,
    var hide: Boolean? = null,
    val color: Int? = null,
    val isEnable: Boolean = true,
    val preview: String = "null"
)

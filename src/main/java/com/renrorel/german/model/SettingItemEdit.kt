/*
 * Mutable title, optional content and an enable flag that defaults to false.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class SettingItemEdit(
    var title: String,
    var content: String? = null,
    var isEnable: Boolean = false
)

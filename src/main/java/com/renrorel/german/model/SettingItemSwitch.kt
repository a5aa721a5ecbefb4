/*
 * Every field is mutable; only title is required, check starts false and isEnable true.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class SettingItemSwitch(
    var title: String,
    var check: Boolean = false,
    var isEnable: Boolean = true,
    var time: String = ""
)

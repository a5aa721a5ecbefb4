/*
 * A titled switch state, unchecked by default, with a mutable time text.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class SettingPunchItemSwitch(
        val title: String,
        val check: Boolean = false,
        var time: String = ""
)

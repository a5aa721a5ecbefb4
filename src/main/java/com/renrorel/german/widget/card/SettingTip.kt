/*
 * Holds one tip string; as a data class, equality compares the text.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep

@Keep
data class SettingTip(
    val text: String
)

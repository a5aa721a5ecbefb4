/*
 * Tip option parsed from config, whose amount and selection can change.
 */
package com.renrorel.german.ui.home.config.vo

import androidx.annotation.Keep

@Keep
data class TipAmount(
        val position: Int,
        var amount: String,
        val image: String,
        var selected: Boolean
)

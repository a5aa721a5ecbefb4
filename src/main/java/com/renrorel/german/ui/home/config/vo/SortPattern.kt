/*
 * Gson-mapped sort option, pairing its key with its display translation.
 */
package com.renrorel.german.ui.home.config.vo

import androidx.annotation.Keep

@Keep
data class SortPattern(
        val pattern_key: String,
        val translation: String
)

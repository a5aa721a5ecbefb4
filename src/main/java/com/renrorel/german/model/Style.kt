/*
 * Pairs Int color and font values; @Keep stops code shrinking from renaming or removing it.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class Style(
        val color: Int,
        val font: Int
)

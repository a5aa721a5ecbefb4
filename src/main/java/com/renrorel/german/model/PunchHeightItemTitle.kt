/*
 * Immutable styling record for a title: text, colour, size and an optional line height that
 * defaults to 0.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class PunchHeightItemTitle(val title: String, val color: Int, val size: Float, val lineHeight: Int = 0)

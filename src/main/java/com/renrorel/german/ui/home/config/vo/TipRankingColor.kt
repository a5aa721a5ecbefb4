/*
 * Ranking colour band from min to max, with text and background colours and an image.
 */
package com.renrorel.german.ui.home.config.vo

import androidx.annotation.Keep

@Keep
data class TipRankingColor(
        val min: Int,
        val max: Int,
        val text_color: String,
        val bg_color: String,
        val image: String
)

/*
 * Root config parsed by Gson. @Keep keeps the field names, which must match the JSON keys.
 */
package com.renrorel.german.ui.home.config.vo

import androidx.annotation.Keep

@Keep
data class TuoTaConfig(
        val tip_amount_list: ArrayList<TipAmount>,
        val tip_ranking_color_list: ArrayList<TipRankingColor>,
        val sort_pattern_list: ArrayList<SortPattern>
)

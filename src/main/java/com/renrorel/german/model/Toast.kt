/*
 * A serializable data class of add, level and exp counts plus a title. Only level and the three
 * nullable reach_level fields can change after construction.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Toast(
    val add_exp: Int,
    val add_coin: Int,
    val next_level: Int,
    var level: Int,
    val next_exp: Int,
    val total_exp: Int,
    val title: String,
    var reach_level_flag: Boolean?,
    var reach_level_exp: Int?,
    var reach_level_coins: Int?
) : Serializable

/*
 * Serializable payload for chat experience rewards, holding gained exp and coins, level progress
 * and optional level-reached details, which mapToast turns into a Toast.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep
import com.renrorel.german.model.Toast
import java.io.Serializable

@Keep
class ChatExpExtra(
        val created_ts: String,
        val identifier: String,
        val add_exp: Int,
        val add_coin: Int,
        val next_level: Int,
        var level: Int,
        val next_exp: Int,
        val total_exp: Int,
        val title: String?,
        var reach_level_flag: Boolean?,
        var reach_level_exp: Int?,
        var reach_level_coins: Int?
) : Serializable {
  fun mapToast(): Toast {
    // Passes the fields in Toast's constructor order, leaves out created_ts and identifier, and
    // replaces a null title with an empty string.
    return Toast(
            add_exp,
            add_coin,
            next_level,
            level,
            next_exp,
            total_exp,
            title ?: "",
            reach_level_flag,
            reach_level_exp,
            reach_level_coins
    )
  }
}

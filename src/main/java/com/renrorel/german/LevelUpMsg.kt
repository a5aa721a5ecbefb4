/*
 * Holds a fixed level plus three nullable var fields that can change after construction.
 */
package com.renrorel.german

import androidx.annotation.Keep

@Keep
data class LevelUpMsg(
        val level:Int,
        var reach_level_flag:Boolean?,
        var reach_level_exp:Int?,
        var reach_level_coins:Int?)

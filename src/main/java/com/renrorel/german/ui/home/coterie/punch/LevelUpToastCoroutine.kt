/*
 * Waits the given number of milliseconds, then posts a LevelUpMsg built from the toast's level,
 * reach flag, experience and coins through AppContext.
 */
package com.renrorel.german.ui.home.coterie.punch

import com.renrorel.german.AppContext
import com.renrorel.german.LevelUpMsg
import com.renrorel.german.model.Toast
import kotlinx.coroutines.delay

/**
 * 等级 Toast
 */
suspend fun levelUpToast(delay: Long, toast: Toast, identifier: String) {
    delay(delay)

    AppContext.post(
        LevelUpMsg(
            toast.level,
            toast.reach_level_flag,
            toast.reach_level_exp,
            toast.reach_level_coins
        )
    )
}

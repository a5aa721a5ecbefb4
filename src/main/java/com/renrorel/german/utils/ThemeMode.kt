/*
 * Ties each night mode to its settings label; of turns a stored int back into an entry.
 */
package com.renrorel.german.utils

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import com.renrorel.german.R

/**
 * The dark-mode choices of the settings: intValue is the AppCompatDelegate night mode that is stored and applied.
 */
enum class ThemeMode(val intValue: Int, @StringRes val stringValueId: Int) {
    MODE_FOLLOW_SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.theme_mode_follow_system),
    MODE_ALWAYS_OFF(AppCompatDelegate.MODE_NIGHT_NO, R.string.theme_mode_always_off),
    MODE_ALWAYS_ON(AppCompatDelegate.MODE_NIGHT_YES, R.string.theme_mode_always_on);

    companion object {
        /**
         * The first entry with that int wins, and an unmatched value such as 7 gives
         * MODE_FOLLOW_SYSTEM.
         */
        fun of(intValue: Int) = values().firstOrNull { it.intValue == intValue } ?: MODE_FOLLOW_SYSTEM
    }
}

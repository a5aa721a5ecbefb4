/*
 * Keeps one initializer per application context. On initialize it applies the stored night mode,
 * starts ImManager and, for a logged-in user only, the cloud channel. The theme mode is an int in
 * private shared preferences; setThemeMode only stores it, and applyThemeMode must then be called
 * for it to take effect.
 */
package com.renrorel.german.utils

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.renrorel.german.BaseApp
import com.renrorel.german.im.presentation.business.ImManager

/**
 * Starts the SDKs the app uses once the application is created (MyApp.onCreate): the IM client (NIM, through
 * ImManager), the push channel for a logged-in user, and the dark-mode setting, which it also keeps.
 */
class SdkInitializer private constructor(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "sdk_settings"
        private const val KEY_THEME_MODE = "theme_mode"

        private var instance: SdkInitializer? = null

        /**
         * One per application object (a test host may create more than one application).
         */
        @Synchronized
        fun getInstance(context: Context): SdkInitializer {
            val app = context.applicationContext
            // The identity check replaces the cached instance when a different application context
            // arrives.
            return instance?.takeIf { it.context === app } ?: SdkInitializer(app).also { instance = it }
        }
    }

    fun initialize() {
        applyThemeMode()
        ImManager.init(context)
        if (hasLogin()) {
            BaseApp.initCloudChannel(context)
        }
    }

    fun getThemeMode(): ThemeMode = ThemeMode.of(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_THEME_MODE, ThemeMode.MODE_FOLLOW_SYSTEM.intValue)
    )

    fun setThemeMode(mode: ThemeMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_THEME_MODE, mode.intValue).apply()
    }

    fun applyThemeMode() {
        AppCompatDelegate.setDefaultNightMode(getThemeMode().intValue)
    }
}

/*
 * Keeps the current config in memory and mirrors every assignment to SharedPreferences as Gson
 * JSON. init must run before any read, write or reset, because all three use lateinit fields that
 * throw while they are unset.
 */
package com.renrorel.appconfig

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Holds the config the app runs against: the one last chosen (AppConfigActivity, or a test) is kept as JSON in
 * SharedPreferences and outlives a restart; without one it is the default of the app's bundle (ConfigManager).
 */
object ConfigStore {

    private const val PREFS_NAME = "app_config"

    private const val KEY_CONFIG = "config_info"

    private lateinit var prefs: SharedPreferences

    private lateinit var defaultConfig: ConfigInfo

    private lateinit var current: ConfigInfo

    /**
     * Setting it keeps the config; whoever reads the config after that (AppUrlConfig, new API clients) gets it.
     */
    var configInfo: ConfigInfo
        get() = current
        set(value) {
            current = value
            // apply() writes to disk in the background, while the value in memory is already the
            // new one.
            prefs.edit().putString(KEY_CONFIG, Gson().toJson(value)).apply()
        }

    /**
     * With isResetUrl the kept config is ignored and the default is used.
     */
    fun init(context: Context, default: ConfigInfo, isResetUrl: Boolean) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        defaultConfig = default
        // Skipping the saved JSON doesn't delete it, so a later init without isResetUrl loads it
        // again.
        val saved = if (isResetUrl) null else prefs.getString(KEY_CONFIG, null)
        current = saved?.let { Gson().fromJson(it, ConfigInfo::class.java) } ?: default
    }

    /**
     * Forgets the kept config and goes back to the default.
     */
    fun reset(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_CONFIG).apply()
        current = defaultConfig
    }
}

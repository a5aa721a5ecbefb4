package com.renrorel.appconfig

import android.app.Activity
import android.content.Intent

/**
 * What AppConfigActivity switches: the running config, and the switch to another one (or back to the default),
 * after which the app starts again from its launch screen.
 */
object AppConfigManager {

    val configInfo: ConfigInfo
        get() = ConfigStore.configInfo

    fun updateConfig(config: ConfigInfo, activity: Activity) {
        ConfigStore.configInfo = config
        restart(activity)
    }

    fun reset(activity: Activity) {
        ConfigStore.reset(activity)
        restart(activity)
    }

    /**
     * Clears the task and opens the launch screen. Values the process built once from the old config (API clients
     * made at first use) keep it until the process starts again.
     */
    private fun restart(activity: Activity) {
        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(it)
        }
        activity.finish()
    }
}

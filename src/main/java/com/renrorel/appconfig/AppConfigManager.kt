/*
 * Both switches change ConfigStore first and only then restart, so the chosen config is already
 * stored when the new process reads it.
 */
package com.renrorel.appconfig

import android.app.Activity
import android.content.Intent
import android.os.Process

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
     * Clears the task, opens the launch screen and ends the process, so the app starts again in a new one: values
     * built once from a config (API clients made at first use) are built again from the chosen one.
     */
    private fun restart(activity: Activity) {
        // When the package has no launch intent, nothing is started, but the activity is still
        // finished and the process is still killed.
        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(it)
        }
        activity.finish()
        // Comes after startActivity, so the system already holds the launch request when this
        // process ends.
        Process.killProcess(Process.myPid())
    }
}

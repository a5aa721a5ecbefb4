// Stand-in for the openinstall SDK (not served by Maven Central): com.fm.openinstall.OpenInstall.
// There is no openinstall service to match a launch against, so no intent is a wake-up: getWakeUp
// answers false and the adapter is not called.
package com.fm.openinstall

import android.content.Intent
import com.fm.openinstall.listener.AppWakeUpAdapter

object OpenInstall {
    @JvmStatic
    fun getWakeUp(intent: Intent?, adapter: AppWakeUpAdapter?): Boolean = false
}

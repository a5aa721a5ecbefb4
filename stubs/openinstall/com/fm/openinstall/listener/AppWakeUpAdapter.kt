// Stand-in for the openinstall SDK (not served by Maven Central): com.fm.openinstall.listener.AppWakeUpAdapter.
package com.fm.openinstall.listener

import com.fm.openinstall.model.AppData

abstract class AppWakeUpAdapter {
    abstract fun onWakeUp(data: AppData?)
}

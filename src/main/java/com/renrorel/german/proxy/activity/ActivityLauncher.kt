/*
 * Contract for opening a screen from an activity that is held only weakly.
 */
package com.renrorel.german.proxy.activity

import android.app.Activity

import java.lang.ref.WeakReference

interface ActivityLauncher {
    fun open(weakReference: WeakReference<Activity>)
}

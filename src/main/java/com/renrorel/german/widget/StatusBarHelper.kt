/*
 * Three entry points, setup, setStyle and ActivityBarHelper.applyDarkIcons, all end in
 * applyStatusBarDarkIcons on the given activity.
 */
package com.renrorel.german.widget

import android.app.Activity
import com.renrorel.german.utils.applyStatusBarDarkIcons

/**
 * Status bar set-up the screens call in onCreate: dark status bar icons on the light theme (the dark theme keeps the
 * light icons).
 */
object StatusBarHelper {
    fun setup(activity: Activity) {
        activity.applyStatusBarDarkIcons()
    }

    /**
     * Same effect as setup.
     */
    fun setStyle(activity: Activity) = setup(activity)

    object ActivityBarHelper {
        fun applyDarkIcons(activity: Activity) = setup(activity)
    }
}

/*
 * Application subclass exposing itself through a lateinit companion instance and softly holding
 * one activity.
 */
package com.renrorel.utils

import android.app.Activity
import android.app.Application
import java.lang.ref.SoftReference

open class App: Application() {
    var topActivity = SoftReference<Activity>(null)

    companion object {

        lateinit var instance: App

    }
}

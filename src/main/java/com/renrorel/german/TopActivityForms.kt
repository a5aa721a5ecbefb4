package com.renrorel.german

import android.app.Activity
import com.renrorel.utils.App
import java.lang.ref.SoftReference

/** The Java-accessor form some callers read the application's top activity with (App keeps it as a property). */
fun App.getTopActivity(): SoftReference<Activity> = topActivity

/*
 * Implements ActivityLauncher by starting InputPhoneNumActivity from the activity behind the
 * reference.
 */
package com.renrorel.german.proxy.activity

import android.app.Activity

import com.renrorel.german.ui.login.InputPhoneNumActivity

import java.lang.ref.WeakReference

class PhoneNumLauncher : ActivityLauncher {
    override fun open(weakReference: WeakReference<Activity>) {
        // Nothing is started if the activity has already been garbage collected.
        weakReference.get()?.let { activity ->
            InputPhoneNumActivity.start(activity)
        }
    }
}

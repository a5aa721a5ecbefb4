/*
 * Reads three private view fields of the input method manager by reflection. It nulls any field
 * whose view's context is an activity that is finishing or destroyed.
 */
package com.renrorel.german.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Releases what the system input method manager still holds of a closing screen: its views that
 * were focused for typing (the manager keeps them after the screen is gone).
 */
object LeakFixer {
    private val heldViews = arrayOf("mCurRootView", "mServedView", "mNextServedView")

    fun fix(context: Context) {
        // Without an input method manager there is nothing to release.
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        for (name in heldViews) {
            try {
                val field = InputMethodManager::class.java.getDeclaredField(name)
                field.isAccessible = true
                val view = field.get(manager) as? View ?: continue
                // Only a context that is itself an Activity counts; a view whose context wraps the
                // activity is left in place.
                val activity = view.context as? Activity ?: continue
                if (activity.isFinishing || activity.isDestroyed) {
                    field.set(manager, null)
                }
            } catch (e: Exception) {
                // The field is not there on this system version: nothing is held under that name.
            }
        }
    }
}

/*
 * Reads three private view fields of the input method manager by reflection and clears each one
 * whose view belongs to a finishing activity. The view's context is unwrapped through
 * ContextWrapper layers to find that activity. A field that cannot be read or written is logged,
 * and the remaining fields are still tried.
 */
package com.renrorel.german.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Drops what the input method manager still holds of a finished activity (its focused and root views), so the
 * activity can be collected after onDestroy.
 */
object ActivityCleaner {

    private val viewFields = arrayOf("mCurRootView", "mServedView", "mNextServedView")

    fun clean(application: Application) {
        val manager = application.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        for (name in viewFields) {
            try {
                val field = InputMethodManager::class.java.getDeclaredField(name)
                field.isAccessible = true
                val view = field.get(manager) as? View ?: continue
                if (activityOf(view.context)?.isFinishing == true) {
                    field.set(manager, null)
                }
            } catch (e: ReflectiveOperationException) {
                logDebug("ActivityCleaner", "$name: ${e.message}")
            }
        }
    }

    fun release(application: Application) = clean(application)

    private fun activityOf(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }
}

/*
 * Extensions on View and ConstraintLayout Group for finding the hosting activity and setting one
 * click listener on every view a group references.
 */
package com.renrorel.german.common.ext

import android.content.ContextWrapper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group

/**
 * Looks at the view's context and, one level down, its base context for an AppCompatActivity.
 */
fun View.getActivityFromView(): AppCompatActivity? {
    val context = context
    if (context is ContextWrapper) {
        if (context is AppCompatActivity) {
            return context
        }
        // Handles a context that wraps the activity once; deeper wrapping is not unwrapped and
        // yields null.
        val baseContext = context.baseContext
        if (baseContext is AppCompatActivity) {
            return baseContext
        }
    }
    return null
}
fun Group.setAllOnClickListener(pView: View, listener: View.OnClickListener?) {
    // A Group only holds ids, so each one is looked up in pView, which must contain those views.
    referencedIds.forEach { id ->
        pView.findViewById<View>(id).setOnClickListener(listener)
    }
}

package com.renrorel.german.ui.editor.main

import android.view.View

import androidx.annotation.Keep

import java.lang.ref.SoftReference

/**
 * Wraps a view so its layout height can be driven through a single Int setter; the view is held
 * softly so this holder never keeps it alive.
 */
class HeightAnim(
    view: View
) {
    private val viewRef = SoftReference<View>(view)

    // Sets the height of the referenced view while it is still alive
    @Keep
    fun setX(x: Int) {
        val layoutParams = viewRef.get()?.layoutParams
        layoutParams?.height = x
        // Reassigning layoutParams makes the view request a new layout; mutating the height alone
        // would not trigger one.
        viewRef.get()?.layoutParams = layoutParams
    }
}

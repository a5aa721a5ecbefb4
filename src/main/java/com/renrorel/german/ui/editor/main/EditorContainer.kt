/*
 * The column lays its children out vertically, set in init so layouts need not give an
 * orientation, and offers an upward walk of the view tree that items use to reach the enclosing
 * ScrollView.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.util.AttributeSet
import android.view.ViewParent
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * The column of editor items (text, image, video, audio, file, link ...) inside the rich editor's
 * scroll view; the items find the scroll view through it to keep themselves in sight.
 */
class EditorContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /** The nearest ScrollView among [parent] and its ancestors, or null. */
    fun findScrollView(parent: ViewParent?): ScrollView? {
        var current = parent
        // Checks parent itself first, then moves up one ancestor per step until a null parent ends
        // the walk.
        while (current != null) {
            if (current is ScrollView) return current
            current = current.parent
        }
        return null
    }
}

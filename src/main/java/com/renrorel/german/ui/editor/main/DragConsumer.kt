/*
 * Drag listener that reports every drag event as handled and does nothing with it.
 */
package com.renrorel.german.ui.editor.main

import android.view.DragEvent
import android.view.View

object DragConsumer : View.OnDragListener {
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        return true
    }
}

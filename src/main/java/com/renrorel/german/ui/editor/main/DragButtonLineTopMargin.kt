/*
 * Supplies an Int pixel value as a () -> Int, from dp2px(13F) on the view's context.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.extension.dp2px

internal class DragButtonLineTopMargin(private val view: KoalaEditTextView) : () -> Int {
    override fun invoke(): Int = computeDragButtonTopMargin()

    /**
     * Recomputed from the view's current context on every call, never cached.
     */
    fun computeDragButtonTopMargin(): Int {
        return view.context.dp2px(13F)
    }
}

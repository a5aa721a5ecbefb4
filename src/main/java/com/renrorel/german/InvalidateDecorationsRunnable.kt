/*
 * Runnable that makes a RecyclerView recompute its item decoration offsets and redraw when run.
 */
package com.renrorel.german

import androidx.recyclerview.widget.RecyclerView

internal class InvalidateDecorationsRunnable(private val view: RecyclerView) : Runnable {
    override fun run() {
        view.invalidateItemDecorations()
    }
}

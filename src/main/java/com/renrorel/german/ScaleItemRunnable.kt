package com.renrorel.german

import androidx.recyclerview.widget.RecyclerView

/**
 * Enlarges the item view to 110% over 100 ms; the scale is not reset here.
 */
internal class ScaleItemRunnable(private val holder: RecyclerView.ViewHolder) : Runnable {
    override fun run() {
        holder.itemView.animate().apply {
            scaleX(1.1f)
            scaleY(1.1f)
            duration = 100
            start()
        }
    }
}

/*
 * A LinearLayoutManager whose smooth scrolls use a LinearSmoothScroller with an adjustable speed
 * and that aligns the target item with the top of the list.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class ScrollSpeedLinearLayoutManger(private val context: Context): LinearLayoutManager(context) {

    /**
     * Time per pixel before it is divided by density; a larger value scrolls more slowly.
     */
    private var scrollSpeed = 0.03f

    override fun smoothScrollToPosition(recyclerView: RecyclerView?,
                                        state: RecyclerView.State?,
                                        position: Int) {
        val smoothScroller = object : LinearSmoothScroller(recyclerView?.context) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return this@ScrollSpeedLinearLayoutManger
                    .computeScrollVectorForPosition(targetPosition)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // The result is milliseconds per pixel. With the default 0.03 on a density-3
                // screen it is 0.01 ms per pixel.
                return scrollSpeed / displayMetrics.density
            }

            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    fun updateScrollSpeed() {
        // Because calculateSpeedPerPixel divides by density again, after this call the rate is
        // 0.02 ms per pixel on any screen. For example, at density 3 the value is 0.06, and 0.06 /
        // 3 gives 0.02.
        scrollSpeed = 0.02f * context.resources.displayMetrics.density
    }
}

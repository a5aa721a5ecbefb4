/*
 * Keeps a vertical RecyclerView's scroll offset accurate when items differ in height, and
 * smooth-scrolls at a custom speed. After each layout pass it records the height of every attached
 * child by adapter position. computeVerticalScrollOffset then adds the recorded heights of all
 * positions above the first attached child to how far that child sits above the top. Positions
 * that were never laid out add nothing to the sum.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.annotation.Keep
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

@Keep
open class LinearLayoutManagerAccurateOffset : LinearLayoutManager {

    @Keep
    constructor(context: Context) : super(context)

    @Keep
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    @Keep
    constructor(context: Context, attr: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attr, defStyleAttr, defStyleRes)

    private var MILLISECONDS_PER_INCH = 0.03f
    /**
     * Maps adapter position to last measured height. Each layout overwrites entries, and none are
     * ever removed.
     */
    private val childSizesMap: MutableMap<Int, Int> = mutableMapOf()

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child != null) {
                childSizesMap[getPosition(child)] = child.height
            }
        }
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
        if (childCount == 0) {
            return 0
        }
        val firstChild = getChildAt(0)
        if (firstChild != null) {
            val firstChildPosition = getPosition(firstChild)
            // Example: the first attached child is at position 2 with y = -30, and positions 0 and
            // 1 have recorded heights 100 and 120, giving 30 + 220 = 250.
            var scrolledY = -firstChild.y.toInt()
            for (i in 0 until firstChildPosition) {
                val height = childSizesMap[i] ?: 0
                if (height != 0) {
                    scrolledY += height
                }
            }
            return scrolledY
        }
        return 0
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        val linearSmoothScroller = object : LinearSmoothScroller(recyclerView?.context) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return this@LinearLayoutManagerAccurateOffset.computeScrollVectorForPosition(targetPosition)
            }

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Gives milliseconds per pixel by dividing the constant by screen density, so at
                // density 3 each pixel takes 0.01 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.density
            }

            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }

}

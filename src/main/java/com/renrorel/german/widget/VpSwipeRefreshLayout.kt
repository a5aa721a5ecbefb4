/*
 * Decides per gesture whether SwipeRefreshLayout may intercept. A down resets the state; a move
 * past the slop that is wider than it is tall hands the rest of the gesture to the children; up or
 * cancel clears the flag.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * A SwipeRefreshLayout around a ViewPager: a drag that is more horizontal than vertical is left to
 * the pager instead of starting a refresh.
 */
class VpSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    /**
     * Pixels a finger must move before the move counts as a drag.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    private var pagerDragging = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                pagerDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the gesture is given to the pager, later moves never start a refresh.
                if (pagerDragging) return false
                val distanceX = abs(ev.x - startX)
                val distanceY = abs(ev.y - startY)
                // Example with slop 16: a move of 20 across and 10 down goes to the pager, while
                // 10 across and 30 down is left to SwipeRefreshLayout.
                if (distanceX > touchSlop && distanceX > distanceY) {
                    pagerDragging = true
                    return false
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pagerDragging = false
        }
        // Downs, ups and undecided moves still go through SwipeRefreshLayout's own logic.
        return super.onInterceptTouchEvent(ev)
    }
}

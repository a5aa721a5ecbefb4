/*
 * Lets the user drag the liveView child around inside this container while taps on its clickable
 * controls still reach them. On ACTION_DOWN, onInterceptTouchEvent claims the gesture only if the
 * point lies inside liveView with no clickable descendant over it. onTouchEvent then feeds events
 * to a ViewDragHelper whose callback keeps the view within the padding. Once the view has moved,
 * hasBeenDraged stops onLayout from putting it back at defaultLeft and defaultTop. liveView must
 * be set by the caller, since every hit test uses it.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.widget.ViewDragHelper
import com.renrorel.german.R
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.live.LiveView

class LiveDragView : ConstraintLayout {
    var liveView: LiveView? = null
    /**
     * This position is used for liveView on each layout until the first drag.
     */
    var defaultTop: Int = 0
    var defaultLeft: Int = 0
    var hasBeenDraged = false
    /**
     * Set on ACTION_DOWN inside liveView and cleared on ACTION_UP; events reach dragHelper only
     * while it is set.
     */
    var canDragge = false

    private val dragHelper: ViewDragHelper

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        dragHelper = ViewDragHelper.create(this, 1.0f, object : ViewDragHelper.Callback() {
            // Any LiveView child can be captured, not only liveView.
            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                return child is LiveView

            }

            override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
                val leftBound = paddingLeft
                // The right limit also uses paddingLeft. Example: width 1000, child 300 and
                // paddingLeft 20 give a range of 20 to 680, so left = -5 becomes 20 and 700
                // becomes 680. If the child is too wide, the upper limit wins.
                val rightBound = width - child.width - leftBound
                return left
                        .coerceAtLeast(leftBound)
                        .coerceAtMost(rightBound)
            }

            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                val topBound = paddingTop
                val bottomBound = height - child.height - topBound
                return top
                        .coerceAtLeast(topBound)
                        .coerceAtMost(bottomBound)
            }

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                super.onViewReleased(releasedChild, xvel, yvel)
                invalidate()
                "onViewReleased ${releasedChild.x} xvel = $xvel".logErrorDefaultTag()
            }

            override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int,
                dy: Int) {
                super.onViewPositionChanged(changedView, left, top, dx, dy)
                // Recorded so that later layout passes keep the dragged position.
                hasBeenDraged = true
                changedView.left = left
                changedView.top = top
            }
        })
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val targetView = findLiveViewAt(ev.x.toInt(), ev.y.toInt())
                // liveView's bounds are in this container's coordinates, which match the event's x
                // and y.
                canDragge = null != targetView && targetView == liveView
            }
            MotionEvent.ACTION_UP -> {
                // The flag is cleared before the check below, so the UP event returns false and is
                // not handed to dragHelper.
                canDragge = false
            }
        }
        if (canDragge) {
            dragHelper.processTouchEvent(ev)
            return true
        }
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val targetView = findLiveViewAt(ev.x.toInt(), ev.y.toInt())
            if (targetView is LiveView && liveView != null) {
                // Intercepts only when the recursive check finds no clickable view under the
                // point, so buttons inside liveView still get their clicks.
                return hasClickableChildAt(liveView!!, ev.x.toInt(), ev.y.toInt())
            }
        }
        return false
    }

    // Returns false as soon as a clickable view covers the point, true otherwise
    private fun hasClickableChildAt(viewGroup: ViewGroup, x: Int, y: Int): Boolean {
        if (viewGroup.childCount > 0) {
            for (i in 0 until viewGroup.childCount) {
                if (viewGroup.getChildAt(i).id == R.id.switchCameraSmall && viewGroup.getChildAt(
                                i).isClickable && isPointInView(viewGroup.getChildAt(i), x, y)) return false
                if (viewGroup.getChildAt(i).isClickable) {
                    if (isPointInView(viewGroup.getChildAt(i), x, y)) {
                        return false
                    }
                }
            }
            // Direct children are checked first, then each nested group is searched the same way.
            // A group with no children blocks only if it is clickable itself.
            for (i in 0 until viewGroup.childCount) {
                if (viewGroup.getChildAt(i) is ViewGroup) {
                    if (!hasClickableChildAt((viewGroup.getChildAt(i) as ViewGroup), x, y)) {
                        return false
                    }
                }
            }
            return true
        } else {
            return !(viewGroup.isClickable && isPointInView(viewGroup, x, y))
        }
    }

    private fun findLiveViewAt(x: Int, y: Int): View? = liveView?.run {
        if (x >= left && x < right && y >= top && y < bottom) {
            return@run liveView
        } else return@run null
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            ("onLayout childView != liveView : " + (childView != liveView) + " hasBeenDraged : " + hasBeenDraged + " defaultLeft : "+defaultLeft + " defaultTop : " + defaultTop).logErrorDefaultTag()
            val startX = if (childView == liveView && !hasBeenDraged) defaultLeft else childView.left
            val startY = if (childView == liveView && !hasBeenDraged) defaultTop else childView.top
            // super.onLayout is never called, so constraints play no part: each child keeps its
            // current left and top at its measured size. Example: an undragged liveView with
            // defaultLeft 40, defaultTop 100 and a measured size of 300x400 is laid out from
            // 40,100 to 340,500.
            childView.layout(
                    startX,
                    startY,
                    startX + childView.measuredWidth,
                    startY + childView.measuredHeight
            )
        }
    }


    /**
     * Converts the view's window location into this container's coordinates and compares it with
     * the x/y passed in. A null view gives false.
     */
    private fun isPointInView(view: View?, x: Int, y: Int): Boolean {
        val location = IntArray(2)
        view?.getLocationInWindow(location)
        println("getLocationInWindow:" + location[0] + "," + location[1])
        val origin = IntArray(2)
        getLocationInWindow(origin)
        val left = location[0] - origin[0]
        val top = location[1] - origin[1]
        return view != null && x >= left && x < left + view.width && y >= top && y < top + view.height
    }
}

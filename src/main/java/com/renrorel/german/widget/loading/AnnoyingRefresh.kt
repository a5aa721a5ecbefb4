/*
 * Wraps a single scrollable child and turns a downward drag, made while that child cannot scroll
 * further up, into pull-to-refresh. The touch handlers track one active pointer and start a drag
 * once the finger passes the touch slop. While dragging, this view and any mAnimateViews move by
 * translationY equal to half the drag distance. On release, a pull of at least mRefreshHeight
 * holds the offset there, marks refreshing and calls the listeners, while a shorter pull animates
 * back to zero. setRefreshing(false) ends the refresh and springs the views back.
 */
package com.renrorel.german.widget.loading

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ListView
import androidx.core.widget.ListViewCompat

class AnnoyingRefresh : ViewGroup {
    private val TAG = "AnnoyingRefresh"
    /**
     * The content view is the first child, fetched on first use; only this child is measured and
     * laid out.
     */
    private val mTarget: View by lazy {
        getChildAt(0)
    }
    private var activePointerId: Int = -1
    /**
     * The offset is half of the finger travel past the drag start point.
     */
    private val dragRate = 0.5f
    private var touchSlop = 0
    var mOnMoveListener: RefreshStateListener? = null
    /**
     * Translation at which a release starts a refresh and at which onPull reports a progress of 1.
     */
    var mRefreshHeight = 300f
        private set
    private var isRefreshing = false
    private var isReturning = false
    private var isBeingDragged = false
    private var initialMotionY = 0f
    private var initialDownY = 0f
    var mOnRefreshListener: RefreshListener? = null
    var mChildScrollUpCallback: ChildScrollUpCallback? = null
    var mAnimateViews: List<View>? = null

    constructor(context: Context?) : super(context) {
        touchSlop = ViewConfiguration.get(this.context).scaledTouchSlop
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        touchSlop = ViewConfiguration.get(this.context).scaledTouchSlop
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The child fills the padded area exactly, whatever size it asks for.
        mTarget.measure(
            MeasureSpec.makeMeasureSpec(
                measuredWidth - paddingLeft - paddingRight, MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                measuredHeight - paddingTop - paddingBottom, MeasureSpec.EXACTLY
            )
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) {
            return
        }
        val left = paddingLeft
        val top = paddingTop
        mTarget.layout(
            left, top, left + measuredWidth - paddingLeft - paddingRight,
            top + measuredHeight - paddingTop - paddingBottom
        )
    }

    fun setRefreshHeight(refreshHeight: Float) {
        mRefreshHeight = refreshHeight
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        val action = event.actionMasked
        if (isReturning && action == MotionEvent.ACTION_DOWN) {
            isReturning = false
        }
        // While refreshing, every event is intercepted, so the child receives no touches until
        // setRefreshing(false).
        if (isRefreshing) {
            return true
        }
        // A drag only starts when the child is already at its top; otherwise the child scrolls
        // normally.
        if (!isEnabled || isReturning || canChildScrollUp()) {
            return false
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                isBeingDragged = false
                val index = event.findPointerIndex(activePointerId)
                if (index < 0) {
                    return false
                }
                initialDownY = event.getY(index)
            }
            MotionEvent.ACTION_MOVE -> {
                if (activePointerId == -1) {
                    Log.e(TAG, "Got ACTION_MOVE event but don't have an active pointer id.")
                    return false
                }
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    return false
                }
                val y = event.getY(pointerIndex)
                // Once movement passes the slop, isBeingDragged becomes true and the return value
                // below takes the gesture from the child.
                startDragging(y)
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                isBeingDragged = false
                activePointerId = -1
            }
            MotionEvent.ACTION_POINTER_UP -> onSecondaryPointerUp(event)
        }
        return isBeingDragged
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        val action = event.actionMasked
        if (isReturning && action == MotionEvent.ACTION_DOWN) {
            isReturning = false
        }
        // The gate checks are repeated here because events also arrive directly when no child
        // consumes them.
        if (!isEnabled || isReturning || canChildScrollUp() || isRefreshing) {
            return false
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = event.getPointerId(0)
                isBeingDragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    Log.e(TAG, "Got ACTION_MOVE event but have an invalid active pointer id.")
                    return false
                }
                val y = event.getY(pointerIndex)
                startDragging(y)
                if (isBeingDragged) {
                    // For example, with initialMotionY 108 and y 120, overScroll is 6. A finger
                    // moved back above the start point gives a negative value, and the event is
                    // refused.
                    val overScroll = (y - initialMotionY) * dragRate
                    if (overScroll > 0) {
                        updateOffset(overScroll)
                    } else {
                        return false
                    }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger becomes the active pointer, and its y becomes the down position
                // used by the slop check.
                val pointerIndex = event.actionIndex
                if (pointerIndex < 0) {
                    Log.e(TAG, "Got ACTION_POINTER_DOWN event but have an invalid action index.")
                    return false
                }
                activePointerId = event.getPointerId(pointerIndex)
                initialDownY = event.getY(pointerIndex)
            }
            MotionEvent.ACTION_POINTER_UP -> onSecondaryPointerUp(event)
            MotionEvent.ACTION_UP -> {
                val pointerIndex = event.findPointerIndex(activePointerId)
                if (pointerIndex < 0) {
                    Log.e(TAG, "Got ACTION_UP event but don't have an active pointer id.")
                    return false
                }
                // Only a gesture that passed the slop is finished; the final offset decides
                // between a refresh and a snap-back.
                if (isBeingDragged) {
                    val y = event.getY(pointerIndex)
                    val overScroll = (y - initialMotionY) * dragRate
                    isBeingDragged = false
                    finishSpinner(overScroll)
                }
                activePointerId = -1
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                return false
            }
        }
        return true
    }

    private fun startDragging(y: Float) {
        val yDiff = y - initialDownY
        if (yDiff > touchSlop && !isBeingDragged) {
            // The drag is measured from the slop boundary, not the touch-down point, so the view
            // does not jump. With slop 8 and a down at y 100, a move to 120 starts the drag with
            // initialMotionY 108.
            initialMotionY = initialDownY + touchSlop
            isBeingDragged = true
        }
    }

    private fun onSecondaryPointerUp(ev: MotionEvent) {
        val pointerIndex = ev.actionIndex
        val pointerId = ev.getPointerId(pointerIndex)
        if (pointerId == activePointerId) {
            // When the active finger lifts, tracking moves to another pointer: index 1 if the
            // lifted one was 0, otherwise index 0.
            val newPointerIndex = if (pointerIndex == 0) 1 else 0
            activePointerId = ev.getPointerId(newPointerIndex)
        }
    }

    private fun animateOffsetTo(targetY: Float, duration: Long) {
        val animatorSet = AnimatorSet()

        // This view and every view in mAnimateViews move together to the same translationY. Each
        // frame reports the offset and a progress clamped to 1; for example, 150 of 300 gives 0.5.
        val moveAnim = ObjectAnimator.ofFloat(this, "translationY", targetY)
        moveAnim.addUpdateListener {
            val value = it.getAnimatedValue("translationY") as Float
            mOnMoveListener?.onPull(
                this, value,
                if (value <= mRefreshHeight) value / mRefreshHeight else 1f
            )
        }
        val moveSet = animatorSet.play(moveAnim)

        mAnimateViews?.forEach {
            val animator = ObjectAnimator.ofFloat(it, "translationY", targetY)
            moveSet.with(animator)
        }
        animatorSet.duration = duration
        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.start()
    }

    private fun updateOffset(overScroll: Float) {
        // A zero duration makes the views follow the finger with no lag.
        animateOffsetTo(overScroll, 0)
    }

    private fun finishSpinner(overScroll: Float) {
        // With the default height of 300, a release at overScroll 250 springs back, while 320
        // holds the views at 300 and starts the refresh.
        if (overScroll < mRefreshHeight) {
            animateOffsetTo(0f, 200)
        } else {
            animateOffsetTo(mRefreshHeight, 200)
            mOnMoveListener?.onRefreshTriggered()
            // The flag is set before onRefresh, so the listener may call setRefreshing(false) from
            // inside it.
            isRefreshing = true
            mOnRefreshListener?.onRefresh()
        }
    }

    /**
     * A supplied callback overrides the built-in check. Otherwise a ListView is checked with
     * ListViewCompat and other views with canScrollVertically, where -1 means upward.
     */
    private fun canChildScrollUp(): Boolean {
        mChildScrollUpCallback?.run {
            return this.canScrollUp(this@AnnoyingRefresh, mTarget)
        }
        return if (mTarget is ListView) {
            ListViewCompat.canScrollList(mTarget as ListView, -1)
        } else {
            mTarget.canScrollVertically(-1)
        }
    }

    fun setOnRefreshListener(listener: RefreshListener) {
        mOnRefreshListener = listener
    }

    fun setRefreshStateListener(listener: RefreshStateListener) {
        mOnMoveListener = listener
    }

    fun clearRefreshStateListener() {
        mOnMoveListener = null
    }

    fun setRefreshing(isRefreshing: Boolean) {
        // Only a change takes effect. Setting true does not move the views, while setting false
        // notifies onRefreshEnd and returns them to zero over 200 ms.
        if (this.isRefreshing != isRefreshing) {
            this.isRefreshing = isRefreshing
            if (!this.isRefreshing) {
                mOnMoveListener?.onRefreshEnd()
                animateOffsetTo(0f, 200)
            }
        }
    }

    fun isRefreshing() = isRefreshing

    interface RefreshListener {
        fun onRefresh()
    }

    interface RefreshStateListener {
        fun onRefreshTriggered()
        fun onPull(refresh: View, progress: Float, progressPercent: Float)
        fun onRefreshEnd()
    }

    interface ChildScrollUpCallback {
        fun canScrollUp(refresh: AnnoyingRefresh, childView: View): Boolean
    }
}

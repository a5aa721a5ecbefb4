/*
 * Lets the user pull draggerView downward to dismiss its screen: vertical moves past the touch
 * slop are intercepted from children, and the view then follows the finger through translationY
 * while this layout's background fades. Releasing after more than 300 pixels finishes the host
 * Activity; anything less animates back to 0 over 200 ms. onInterceptTouchEvent and onTouchEvent
 * share downY, activePointerId and dragging: the first decides when a drag starts, and once it
 * returns true the rest of the gesture arrives in onTouchEvent. setDraggerView must be called
 * before any drag animates.
 */
package com.renrorel.german.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout

import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingParent

import kotlin.math.abs

class ImageGragView : RelativeLayout, NestedScrollingChild, NestedScrollingParent {

    private lateinit var draggerView: View
    /**
     * Finger position that counts as zero translation, set to downY plus the slop so the view does
     * not jump when dragging begins.
     */
    private var dragStartY = 0f
    private var downY = 0f

    private var downX = 0f

    /**
     * Set once a move is mostly horizontal beyond the slop and kept until the next down, up or
     * cancel, so later vertical motion in the same gesture is ignored.
     */
    private var horizontalScroll: Boolean = false
    private var activePointerId: Int = -1
    private var dragging: Boolean = false
    private var touchSlop: Int = 0

    constructor(context: Context?) : super(context) {
        val viewConfigure = ViewConfiguration.get(this.context)
        touchSlop = viewConfigure.scaledTouchSlop
        val appBackground = background
        // Forces full opacity on a background present at construction, matching alpha 255 at
        // translation 0 in animateTranslation.
        appBackground?.alpha = 255
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val viewConfigure = ViewConfiguration.get(this.context)
        touchSlop = viewConfigure.scaledTouchSlop
        val appBackground = background
        appBackground?.alpha = 255
    }


    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return false
        try {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    horizontalScroll = false
                    activePointerId = ev.getPointerId(0)
                    dragging = false
                    val index = ev.findPointerIndex(activePointerId)
                    if (index < 0) {
                        return false
                    }
                    downY = ev.getY(index)
                    downX = ev.getX(index)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    dragging = false
                    horizontalScroll = false
                    activePointerId = -1
                }
                MotionEvent.ACTION_MOVE -> {
                    if (horizontalScroll) {
                        // 说明水平滑动
                        return false
                    }
                    val moveY = ev.y
                    val moveX = ev.x
                    // The horizontal test uses the first pointer's x and y, while the vertical
                    // test below uses the tracked pointer.
                    val dx: Float = abs(moveX - downX)
                    val dy: Float = abs(moveY - downY)
                    if (dx > touchSlop && dx > dy) {
                        // 水平滑动
                        horizontalScroll = true
                        dragging = false
                        return false
                    }
                    if (activePointerId == -1) {
                        return false
                    }
                    //垂直滑动
                    val index = ev.findPointerIndex(activePointerId)
                    if (index < 0) {
                        return false
                    }
                    val y = ev.getY(index)
                    updateDragOffset(y)
                }
            }
        } catch (e: Exception) {
            return false
        }

        // True only after updateDragOffset has started a drag, which takes the rest of the gesture
        // from the children.
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return false
        try {
            when (ev.actionMasked) {
                // ACTION_DOWN falls through to return true, so this view keeps receiving the
                // gesture when no child consumed it.
                MotionEvent.ACTION_DOWN -> {
                    activePointerId = ev.getPointerId(0)
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val index = ev.findPointerIndex(activePointerId)
                    if (index < 0) {
                        return false
                    }
                    val y = ev.getY(index)
                    updateDragOffset(y)
                    if (dragging) {
                        val dragOffset = y - dragStartY
                        // Moving back above dragStartY skips dragBy, so the view keeps its last
                        // translation until release.
                        if (dragOffset > 0) {
                            dragBy(dragOffset)
                        } else {
                            return false
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        dragging = false
                        animateTranslation(0F, 200)
                    }
                    activePointerId = -1
                    return false
                }
                MotionEvent.ACTION_UP -> {

                    val index = ev.findPointerIndex(activePointerId)
                    if (index < 0) {
                        return false
                    }
                    if (dragging) {
                        val dragOffset = ev.getY(index) - dragStartY
                        dragging = false
                        onDragRelease(dragOffset)
                    }
                    activePointerId = -1
                    return false
                }
            }
            return true
        }catch (e: Exception){
            return false
        }
    }

    private fun updateDragOffset(y: Float) {
        if (y - downY > touchSlop && !dragging) {
            // Example: slop 24 and downY 100; at y 125 dragging starts with dragStartY 124, so the
            // first offset is 1 instead of 25. Only downward moves qualify because the difference
            // is not taken as absolute.
            dragStartY = downY + touchSlop
            dragging = true
        }
    }

    private fun dragBy(dragOffset: Float) {
        // A zero duration moves the view at once while still running the alpha update listener.
        animateTranslation(dragOffset, 0)
    }

    private fun onDragRelease(dragOffset: Float) {
        // 300 is in raw pixels of translation and is not scaled by density.
        if (dragOffset > 300) {
            val activity = context as? Activity
            activity?.finish()
        } else {
            animateTranslation(0F, 200)
        }
    }


    private fun animateTranslation(translation: Float, duration: Long) {
        val animatorSet = AnimatorSet()
        val animator = ObjectAnimator.ofFloat(draggerView, "translationY", translation)
        animator.addUpdateListener {
            val value = it.getAnimatedValue("translationY") as Float
            // Alpha falls linearly from 255 at 0 to 0 at 1000 pixels; a translation of 400 gives
            // 255 - 102 = 153.
            val alpha = if (value >= 1000) {
                0
            } else {
                255 - (value / 1000 * 255).toInt()
            }
            background?.alpha = alpha
        }
        animatorSet.play(animator)
        animatorSet.setDuration(duration).interpolator = DecelerateInterpolator()
        animatorSet.start()
    }

    fun setDraggerView(view: View) {
        this.draggerView = view
    }


}

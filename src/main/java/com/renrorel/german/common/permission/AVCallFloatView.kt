/*
 * Splits a touch between dragging and the children: interception starts only once the finger has
 * moved beyond the touch slop. From then on, this view's onTouchEvent moves the window by updating
 * the shared layout params.
 */
package com.renrorel.german.common.permission

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * The root of a float window: FloatWindowManager adds it over the app with these layout params, and
 * dragging it moves the window; a touch that does not move stays with the children (their clicks).
 */
open class AVCallFloatView(context: Context) : FrameLayout(context) {

    /**
     * Set by FloatWindowManager when it adds the view; while it is null, a drag moves nothing.
     */
    internal var windowParams: WindowManager.LayoutParams? = null
    private val windowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var dragging = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                startX = windowParams?.x ?: 0
                startY = windowParams?.y ?: 0
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (Math.abs(ev.rawX - downX) > touchSlop || Math.abs(ev.rawY - downY) > touchSlop) {
                    dragging = true
                }
            }
        }
        // Returning true takes the rest of the gesture away from the child that got the down, and
        // that child then receives a cancel.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Accepting the down keeps moves coming when the touch starts on an area that no child
            // handles.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                val params = windowParams ?: return true
                // Offsets are measured from the down position: a window at x 20 and a finger moved
                // 30 px along gives x 50.
                params.x = startX + (event.rawX - downX).toInt()
                params.y = startY + (event.rawY - downY).toInt()
                // updateViewLayout throws for a view that has not been added to the window
                // manager.
                if (isAttachedToWindow) windowManager.updateViewLayout(this, params)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}

/*
 * Overlay view that takes every touch for itself, so none reaches its children.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * A cover laid over a chat message while messages are being picked: it takes every touch, so a tap
 * selects the message instead of opening what the message shows.
 */
class InterceptView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    init {
        // Being clickable, it consumes the touches it takes instead of letting them pass to the
        // views below.
        isClickable = true
    }

    /**
     * Returning true for every event keeps all gestures from child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true
}

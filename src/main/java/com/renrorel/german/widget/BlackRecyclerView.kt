/*
 * Reports single taps that land on empty space in a RecyclerView, outside every item view. Touch
 * events pass through a gesture detector, which setBlankListener creates together with the
 * listener. When the detector reports a completed single tap and no child view lies under the
 * touch point, the listener is called and the event is consumed. Every other event goes to the
 * normal RecyclerView handling.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

open class BlackRecyclerView : RecyclerView {

    private var gestureDetector: GestureDetectorCompat? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    private var blankListener: OnBlankClickListener? = null

    /**
     * The detector exists only after this call, so until then onTouchEvent skips the tap check
     * entirely.
     */
    fun setBlankListener(listener: OnBlankClickListener) {
        blankListener = listener
        gestureDetector = GestureDetectorCompat(context, SingleTapListener())
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // True only on the up event of a single tap, because SingleTapListener returns true from
        // onSingleTapUp.
        if (gestureDetector?.onTouchEvent(e) == true) {
            val child = findChildViewUnder(e.x, e.y)
            // A tap on an item passes through to normal handling; only a tap with no child under
            // it is reported and consumed.
            if (child == null) {
                blankListener?.onBlankTap()
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    private class SingleTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    }

    interface OnBlankClickListener {
        fun onBlankTap()
    }

    /** The same listener in the form the chat and feed screens implement. */
    interface BlankListener : OnBlankClickListener {
        fun onBlankClick()

        /**
         * Forwards the tap so implementers only need to write onBlankClick.
         */
        override fun onBlankTap() = onBlankClick()
    }
}

/*
 * Fakes a drag on a ViewGroup from a lifecycle coroutine: one down event, twenty move events, then
 * one up event, all dispatched to the view. The x value stays fixed while y grows step by step, so
 * the gesture is a straight downward pull.
 */
package com.renrorel.german.widget.loading

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.lifecycle.LifecycleCoroutineScope
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Simulates a downward drag gesture starting at the horizontal screen center and the top of this view.
 */
fun ViewGroup.mockDownMove(lifecycleScope: LifecycleCoroutineScope) {
    // getLocationOnScreen fills x and then y, so location[1] is this view's top edge in screen
    // coordinates.
    val location = IntArray(2)
    getLocationOnScreen(location)
    val screenWidth = context.getScreenWidth()
    val startX = screenWidth / 2f
    val startY = location[1].toFloat()

    "ViewGroup.mockDownMove startX = $startX startY = $startY".logErrorDefaultTag()

    // The coroutine shares this variable, so the up event lands where the last move ended.
    var distance = 0f
    lifecycleScope.launch {
        // down
        dispatchTouchEvent(
            MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN,
                startX,
                startY,
                0
            )
        )

        // Twenty steps of 10 dp with 10 ms pauses. At density 2 that is 20 px per step, 400 px in
        // all, over about 200 ms. If the scope is cancelled during a delay, the remaining moves
        // and the up event are not sent.
        for (i in 1..20) {
            delay(10)
            distance += context.dp2pxFloat(10f)
            dispatchTouchEvent(
                MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE,
                    startX,
                    startY + distance,
                    0
                )
            )
        }

        // up
        dispatchTouchEvent(
            MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                startX,
                startY + distance,
                0
            )
        )
    }
}

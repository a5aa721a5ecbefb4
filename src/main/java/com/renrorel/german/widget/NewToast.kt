/*
 * Shows a transient banner at the top of the current activity's window as a sub-panel. The banner
 * slides down, stays for a fixed time, then slides up and is removed. The constructor inflates the
 * view and wires a touch listener so that a drag past a small slop dismisses it early. show() adds
 * and animates the view and schedules hide(), which runs the exit animation once and removes the
 * view afterwards. An ON_DESTROY observer removes the view immediately if the activity goes away
 * first.
 */
package com.renrorel.german.widget

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.statusBarHeight as getStatusBarHeight
import kotlin.math.abs

class NewToast : LifecycleObserver {
    /**
     * Drag threshold in pixels, compared against raw touch deltas in the move handler; it is 3 dp
     * converted for the device density.
     */
    private val touchSlop = MyApp.instance.dp2px(3F)
    /**
     * Added to the measured height so the slide starts and ends fully above the screen, including
     * the status bar area that the top padding covers.
     */
    private val topOffset = MyApp.instance.getStatusBarHeight() + MyApp.instance.dp2px(1f)

    private var touchDownPoint = PointF(0f, 0f)

    private var shown = false
    private val context: Context
    private val rootView: View
    private val imageView: ImageView
    private val textView: TextView
    private val rootContainer: View

    private var windowManager: WindowManager

    init {
        // Falls back to the application context when no activity is tracked; the view is still
        // built, but show() then returns without adding it and no lifecycle observer is
        // registered.
        context = MyApp.instance.topActivity.get() as? Activity
            ?: MyApp.instance
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_toast, null, false)
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        (context as? AppBaseActivity)?.lifecycle?.addObserver(this)
        // Needed because the touch listener returns false: a clickable view's own onTouchEvent
        // consumes ACTION_DOWN, so later ACTION_MOVE events keep reaching the listener.
        rootView.isClickable = true
        rootView.isFocusableInTouchMode = true
        rootView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownPoint = PointF(event.x, event.y)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val x = touchDownPoint.x
                        val y = touchDownPoint.y
                        // Moving beyond touchSlop on either axis starts the dismiss animation;
                        // hide() ignores repeat calls.
                        if (abs(event.x - x) > touchSlop || abs(event.y - y) > touchSlop) {
                            hide()
                        }
                    }
                }
                return false
            }
        })
        imageView = rootView.findViewById(R.id.image_view)
        textView = rootView.findViewById(R.id.text_view)
        rootContainer = rootView.findViewById(R.id.root_view)
        // FLAG_LAYOUT_IN_SCREEN lets the panel start at the very top of the screen, so this
        // padding keeps the content below the status bar.
        rootView.setPadding(0, MyApp.instance.getStatusBarHeight() + MyApp.instance.dp2px(
            1f
        ), 0, 0)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDes(owner: LifecycleOwner) {
        if (rootView.isAttachedToWindow) {
            windowManager.removeViewImmediate(rootView)
            shown = false
        }
        owner.lifecycle.removeObserver(this)
    }

    private var showTime: Long = 0

    private var showing: Boolean = false

    fun show() {
        // Only an activity's window can hold the toast's panel.
        if (context !is Activity) return
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSPARENT
        )
        layoutParams.gravity = Gravity.TOP
        windowManager.addView(rootView, layoutParams)
        shown = true
        // Measures before any layout pass so measuredHeight is available for the start offset; for
        // example, a 120 px view with a 75 px topOffset starts at -195 px.
        rootView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Slides down from above the screen, stays, and slides back up within displayDuration.
        val slideIn = ObjectAnimator.ofFloat(rootView, "translationY", -(rootView.measuredHeight + topOffset).toFloat(), 0f)
        slideIn.duration = animationDuration
        slideIn.start()
        // With the defaults the exit starts 1500 ms after show(): slide-in runs from 0 to 500 ms,
        // the banner rests until 1500 ms, and slide-out finishes at 2000 ms.
        rootView.postDelayed({ hide() }, displayDuration - animationDuration)
    }

    @Synchronized
    fun hide() {
        if (showing) {
            return
        } else {
            showTime = System.currentTimeMillis()
            showing = true
        }
        rootView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val top = 0f
        val bottom = -(rootView.measuredHeight + topOffset).toFloat()
        val transYAnim = ObjectAnimator.ofFloat(rootView, "translationY", top, bottom)
        transYAnim.duration = animationDuration
        // Removal waits one animation length so the slide-up stays visible; the attachment check
        // skips it when onDes already removed the view.
        Handler(Looper.getMainLooper()).postDelayed({
            if (rootView.isAttachedToWindow) {
                windowManager.removeViewImmediate(rootView)
                shown = false
            }
        }, animationDuration)
        transYAnim.start()
    }

    companion object {
        /**
         * Time in ms from show() until the exit animation ends, since hide() is posted at
         * displayDuration minus animationDuration.
         */
        var displayDuration = 2000L
            private set
        private const val DEFAULT_DURATION = 3500L
        var animationDuration = 500L
            private set

        init {
            displayDuration = 2000
            animationDuration = 500
        }
    }
}

/*
 * Shows a custom toast view as a separate window at the top of the current activity, sliding it
 * down on show and back up on hide. The constructor takes the top activity, or the application
 * context, inflates the layout and, for an AppCompatActivity, observes its lifecycle so the window
 * is removed on destroy. Callers set text, tint and icon, then call show, which adds the window,
 * animates it in and schedules hide. A drag past the touch slop hides it early. hide animates the
 * view out and removes the window once the animation time has passed.
 */
package com.renrorel.utils

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

@SuppressLint("ClickableViewAccessibility")
class NewToast : LifecycleObserver {
    companion object {
        /**
         * Total on-screen time by text length: hide is scheduled at the duration minus
         * animDuration, so the slide-out ends at the full duration, e.g. 3500 - 500 = 3000 ms
         * before hiding starts for long text.
         */
        private var longDuration = 3500L
        private var shortDuration = 2000L
        private var animDuration = 500L
    }

    private val context: Context
    private val contentView: View
    private var longText = 0
    private var windowManager: WindowManager
    /**
     * True from a successful addView until hide or onDes removes the window.
     */
    private var visible = false
    /**
     * Set when hiding starts; isShowing uses it to count the slide-out as still showing.
     */
    private var lastShowTime = 0L
    /**
     * Never cleared, so each instance runs its hide sequence at most once; later calls, including
     * the scheduled one after a swipe, return at once.
     */
    private var isHiding = false

    /**
     * Movement beyond 3 dp, converted to pixels, counts as a drag.
     */
    private val touchSlop = CommonUtils.dipToPx(getAppContext(), 3f)
    /**
     * Extra distance the view travels to leave the screen: status bar height plus 1 dp, added to
     * the measured view height.
     */
    private val topOffset = CommonUtils.getStatusBarHeight(getAppContext()) + CommonUtils.dipToPx(getAppContext(), 1f)

    private val imageView: ImageView
    private val textView: TextView
    private val backgroundView: View
    private var touchDownPoint = PointF(0f, 0f)

    init {
        // topActivity is a SoftReference and may be empty; the application context is the
        // fallback, and show then does nothing because it needs an AppCompatActivity.
        val activity = getApp().topActivity.get()
        context = (activity ?: getAppContext())
        contentView = LayoutInflater.from(context).inflate(R.layout.widget_toast, null, false)

        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Only an AppCompatActivity is observed, so onDes can take the window down when that
        // activity is destroyed.
        val appCompatActivity = context as? AppCompatActivity
        appCompatActivity?.lifecycle?.addObserver(this)

        contentView.isClickable = true
        contentView.isFocusableInTouchMode = true

        contentView.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownPoint = PointF(motionEvent.x, motionEvent.y)
                }
                MotionEvent.ACTION_MOVE -> {
                    val virtualX = touchDownPoint.x
                    val virtualY = touchDownPoint.y
                    val newX = motionEvent.x
                    val newY = motionEvent.y

                    // A drag of more than touchSlop on either axis from the down point hides the
                    // toast.
                    if (Math.abs(newX - virtualX) > touchSlop || Math.abs(newY - virtualY) > touchSlop) {
                        hide()
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // receives it.
            return@setOnTouchListener false
        }

        imageView = contentView.findViewById(R.id.image_view)
        textView = contentView.findViewById(R.id.text_view)
        backgroundView = contentView.findViewById(R.id.root_view)

        // Top padding equals topOffset and keeps the content below the status bar.
        contentView.setPadding(0, CommonUtils.getStatusBarHeight(getAppContext()) + CommonUtils.dipToPx(getAppContext(), 1f), 0, 0)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDes(owner: LifecycleOwner) {
        // The attach check keeps removeViewImmediate from running on a view that was never added
        // or was already removed.
        if (contentView.isAttachedToWindow) {
            windowManager.removeViewImmediate(contentView)
            visible = false
        }
        owner.lifecycle.removeObserver(this)
    }

    fun isShowing(): Boolean {
        // lastShowTime is set by hide, so this stays true for animDuration after hiding starts,
        // e.g. hide at t gives true until t + 500 ms.
        return visible || (System.currentTimeMillis() - lastShowTime) < animDuration
    }

    fun showText (text: String) {
        // The raw text, not the normalized msg, is stored as the view tag.
        contentView.tag = text
        val msg = if (TextUtils.isEmpty(text)) {
            ""
        } else {
            text
        }

        textView.text = msg
        if (textView.lineCount == 1) {
            textView.gravity = Gravity.CENTER_VERTICAL
        }
        // Texts longer than 10 characters use longDuration, e.g. 11 characters gives 3500 ms
        // instead of 2000.
        longText = if (text.length > 10) 1 else 0
    }

    fun setBackgroundTint(@ColorRes colorRes: Int) {
        val background = backgroundView.background
        val wrapDrawable = DrawableCompat.wrap(background)
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, colorRes))
    }

    fun setIconRes (@DrawableRes iconRes: Int) {
        imageView.background =
            CommonUtils.getSvgDrawable(imageView.context, iconRes)
    }

    fun show() {
        // Without a live AppCompatActivity the call returns silently and nothing is shown or
        // scheduled.
        val activity = context as? AppCompatActivity ?: return

        if (activity.isFinishing) {
            return
        }

        if (activity.isDestroyed) {
            return
        }

        try {
            val layoutParams = WindowManager.LayoutParams(
                -1,
                -2,
                0,
                0,
                -2
            )
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = Gravity.TOP
            layoutParams.flags = android.R.attr.checkMark
            layoutParams.type = 1002
            windowManager.addView(contentView, layoutParams)

            // Set only after addView succeeds; if addView throws, the catch leaves the toast
            // hidden and no hide is scheduled.
            visible = true

            // The view is measured by hand before it has been laid out, because its height sets
            // the slide distance.
            var w  = View.MeasureSpec.makeMeasureSpec(0,
                                                      View.MeasureSpec.AT_MOST)
            var h =  View.MeasureSpec.makeMeasureSpec(0,
                                                      View.MeasureSpec.UNSPECIFIED)
            contentView.measure(w, h)

            val topY = (contentView.measuredHeight + topOffset).toFloat()
            // The view starts its full height plus topOffset above its resting place and slides to
            // 0 over animDuration.
            val showAnimator = ObjectAnimator.ofFloat(contentView, "translationY", -topY, 0f)
            showAnimator.duration = animDuration
            showAnimator.start()


            // Posted on the view itself; with short text hide starts 2000 - 500 = 1500 ms after
            // show.
            contentView.postDelayed({ hide() }, (if (longText == 1) {
                longDuration
            } else {
                shortDuration
            }) - animDuration)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Synchronized together with isHiding, so only one caller starts the slide-out.
     */
    @Synchronized
    fun hide() {
        if (isHiding) {
            return
        }
        lastShowTime = System.currentTimeMillis()
        isHiding = true
        var w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST)
        var h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        contentView.measure(w, h)
        val topY = (contentView.measuredHeight + topOffset).toFloat()
        val hideAnimator = ObjectAnimator.ofFloat(contentView, "translationY", 0f, -topY)
        hideAnimator.duration = animDuration

        // Removal waits animDuration, the slide-out length, on the main looper, so the window goes
        // away as the animation ends; the attach check skips it when onDes already removed the
        // view.
        Handler(Looper.getMainLooper()).postDelayed({
            if (contentView.isAttachedToWindow) {
                windowManager.removeViewImmediate(contentView)
                visible = false
            }
        }, animDuration)
        hideAnimator.start()
    }
}

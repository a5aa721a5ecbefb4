/*
 * Shows a message banner at the top of the screen, inflated from widget_toast. If the view was
 * inflated with an Activity context, show() adds it to the given parent or to the window's decor
 * view, slides it down from above, and schedules dismiss(), which slides it back up and then
 * removes it. Otherwise show() falls back to a plain system Toast. Dragging the banner past a
 * small slop also calls dismiss(), whose animation runs at most once per instance. Callers set the
 * message, tint and icon before calling show().
 */
package com.renrorel.german.utils

import com.renrorel.german.R.id as ViewIds
import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.PointF
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.statusBarHeight as getStatusBarHeight
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import java.lang.ref.SoftReference

class ToastView {

    companion object {
        /**
         * Disables the banner while it slides in and re-enables it when the slide ends; the
         * SoftReference means the listener alone does not keep the view from being reclaimed.
         */
        private class EnableStateListener(target: View) : Animator.AnimatorListener {
            private val viewRef: SoftReference<View> = SoftReference(target)

            override fun onAnimationEnd(animation: Animator?) {
                viewRef.get()?.let {
                    it.isEnabled = true
                }
            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {
                viewRef.get()?.let {
                    it.isEnabled = false
                }
            }
        }

        /**
         * Detaches the banner once the slide-out ends; the cast requires that the view still have
         * a parent.
         */
        private class RemoveViewListener(target: View) :
                Animator.AnimatorListener {
            private val viewRef: SoftReference<View> = SoftReference(target)
            override fun onAnimationEnd(animation: Animator?) {
                viewRef.get()?.let { target ->
                    (target.parent as ViewGroup).removeView(target);
                }
            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        }
    }

    /**
     * Total on-screen times in milliseconds; show() subtracts animDuration to get the dismiss
     * delay, e.g. 3500 − 500 = 3000 ms for long messages.
     */
    private val showDuration = 3500L
    private val shortDuration = 2000L
    private val animDuration = 500L

    /**
     * A Toast length constant set by setMessage; it picks the in-window delay and is also the
     * fallback Toast's duration.
     */
    private var duration = Toast.LENGTH_SHORT

    private val toastView: View

    /**
     * Set by dismiss() and never cleared, so a second call from the timer or a swipe does nothing.
     */
    private var dismissed: Boolean = false

    /**
     * Pixel distance, derived from 3dp, that a move must exceed on either axis to count as a
     * swipe.
     */
    private val touchSlop: Int
    private var touchDownPoint: PointF? = null

    /**
     * Status bar height plus 1dp; it is used as the banner's top margin and is added to the slide
     * distance.
     */
    private val topMargin: Int
    private val minHeight: Int

    /**
     * Together with hideTime, this backs isVisible(); hideTime records when the slide-out started.
     */
    private var showing = false
    private var hideTime = 0L

    private val textView: TextView
    private val imageView: ImageView
    private val rootLayout: View

    init {
        touchSlop = dp2px(MyApp.instance, 3F)
        topMargin = MyApp.instance.getStatusBarHeight() + MyApp.instance.dp2px(1F)
        minHeight = dp2px(MyApp.instance, 60F) // 60dp
        // Inflating with the top activity makes toastView.context an Activity, which is what lets
        // show() attach the view in the window; with no activity, show() uses a system Toast
        // instead.
        val activity = MyApp.instance.topActivity.get()

        toastView = if (activity == null) {
            LayoutInflater.from(MyApp.instance).inflate(R.layout.widget_toast, null, false)
        } else {
            LayoutInflater.from(activity).inflate(R.layout.widget_toast, null, false)
        }

        // Clickable and focusable, so the view gets the whole touch stream, moves included.
        toastView.isClickable = true
        toastView.isFocusableInTouchMode = true

        toastView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownPoint = PointF(event.x, event.y)
                }
                MotionEvent.ACTION_MOVE -> {
                    // If no down event was recorded, the origin defaults to (0, 0).
                    val x = touchDownPoint?.x?:0F
                    val y = touchDownPoint?.y?:0F

                    if (Math.abs(event.x - x) > touchSlop
                            || Math.abs(event.y - y) > touchSlop
                    ) {
                        dismiss()
                    }
                }
            }
            // Returning false leaves the event to normal handling.
            false
        }

        imageView = toastView.findViewById(R.id.image_view)
        textView = toastView.findViewById(R.id.text_view)
        rootLayout = toastView.findViewById(R.id.root_view)
    }


    fun setMessage(message: String) {
        var message = message
        if (TextUtils.isEmpty(message)) {
            message = ""
        }
        textView.text = message

        val lineCount = textView.lineCount
        // Gravity switches to vertical centering only when the TextView reports exactly one line.
        if (lineCount == 1) {
            textView.gravity = Gravity.CENTER_VERTICAL
        }

        // More than 10 characters picks the long length: an 11-character message stays 3500 ms
        // in-window, a 10-character one 2000 ms.
        duration = if (message.length > 10) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    }

    fun setTint(@ColorRes colorResId: Int) {
        DrawableCompat.setTint(DrawableCompat.wrap(rootLayout.background),
                ContextCompat.getColor(MyApp.instance, colorResId))
    }

    fun setIconDrawable(@DrawableRes iconResId: Int) {
        imageView.setBackgroundDrawable(getSvgDrawable(imageView.context, iconResId))
    }

    fun show(view: View?) {
        showing = true
        val context = toastView.context

        if (context is Activity) {
            // Detaching from any earlier parent first keeps addView from rejecting a view that
            // already has one.
            val viewGroup = toastView.parent as ViewGroup?
            viewGroup?.removeView(toastView)

            var parentView: View? = view
            if (parentView == null) {
                val window = context.window
                parentView = window.decorView
            }

            // The top margin is applied before measuring, so the measured height reflects the new
            // layout.
            val rootLayout: LinearLayout = toastView.findViewById(ViewIds.root_view)
            val params: ViewGroup.MarginLayoutParams = rootLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = topMargin
            toastView.findViewById<LinearLayout>(ViewIds.root_view).layoutParams = params

            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            toastView.measure(widthSpec, heightSpec)

            // Example: a measured height of 180 px with a 100 px margin gives 280, so the banner
            // starts 280 px above its resting spot.
            val finalHeight = (toastView.measuredHeight + topMargin).toFloat()
            toastView.translationY = -finalHeight

            // Full width and content height; the cast below requires the parent to be a ViewGroup.
            toastView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            (parentView as ViewGroup).addView(toastView)

            slideIn(finalHeight)

            // The timer starts now, while the 500 ms slide-in is still running; a short message is
            // dismissed 2000 − 500 = 1500 ms later.
            toastView.postDelayed({
                dismiss()
            }, (if (duration == Toast.LENGTH_LONG) showDuration else shortDuration) - animDuration)
        } else {
            // Without an Activity context, the system Toast handles timing, so neither the slide
            // animation nor the timed dismiss runs.
            val toast = Toast(MyApp.instance)
            toast.duration = duration
            toast.view = toastView
            toast.show()
        }
    }

    private fun slideIn(targetHeight: Float) {
        // Animates from fully hidden above the screen to the resting offset 0.
        var animator = ObjectAnimator.ofFloat(toastView, "translationY", -targetHeight, 0F)
        animator.duration = animDuration
        animator.addListener(EnableStateListener(toastView))
        animator.start()
    }

    /**
     * Together with the dismissed flag, this lets only the first caller, timer or swipe, animate
     * the banner out.
     */
    @Synchronized
    private fun dismiss() {
        if (dismissed) return

        showing = false

        hideTime = System.currentTimeMillis()
        dismissed = true

        // Measures again so the slide-out distance matches the current content.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        toastView.measure(widthSpec, heightSpec)
        val targetHeight = (toastView.measuredHeight + topMargin).toFloat()
        val animator = ObjectAnimator.ofFloat(toastView, "translationY", 0F, -targetHeight)
        animator.duration = animDuration
        animator.addListener(RemoveViewListener(toastView))
        animator.start()
    }

    /**
     * Still reports visible for 500 ms after the slide-out starts; e.g. at hideTime + 300 ms it
     * returns true.
     */
    fun isVisible() = showing || System.currentTimeMillis() - hideTime < animDuration
}

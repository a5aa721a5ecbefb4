/*
 * Shows a banner at the top of the screen with gained experience and coin amounts, added as a
 * sub-panel window on the current top activity and slid in and out by animating translationY. The
 * constructor inflates and styles the layout. updateContent fills the texts and sets the
 * short-or-long flag that show reads. show adds the window, registers activity lifecycle callbacks
 * and schedules hide. Whenever the banner is removed (hide's animation ending, the activity
 * stopping, a failed add, or an unusable context), the code polls the second-level queue in
 * AppContext and calls showNextDialog so the next queued dialog can appear.
 */
package com.renrorel.german.widget

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.animation.doOnEnd
import com.renrorel.german.AppContext
import com.renrorel.german.DialogLevel
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.withIdentifier as applyFormat
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.utils.statusBarHeight as getStatusBarHeight
import com.renrorel.german.utils.logErrorDefaultTag
import java.util.LinkedList

/**
 * 获得经验提示
 */
class ExpToast {

    private var windowManager: WindowManager
    private val rootView: View
    private val primaryTextView: TextView
    private val secondaryTextView: TextView
    private val coinLayout: LinearLayout
    private val expLayout: LinearLayout
    private val contentView: View
    private val statusBarView: View
    /**
     * True from a successful addView until the view is removed by hide or by the activity
     * stopping.
     */
    private var showing: Boolean = false
    /**
     * Time hide started, used by isShowing to keep reporting true while the slide-out runs.
     */
    private var dismissTime: Long = 0
    /**
     * Set once hide begins and never cleared here, so later hide calls on the same instance return
     * at once.
     */
    private var dismissing: Boolean = false

    /**
     * A move farther than this from the touch-down point on either axis dismisses the banner.
     */
    private val touchSlop = MyApp.instance.dp2px(3f)
    private var touchDownPoint = PointF(0f, 0f)

    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Stays true for ANIM_DURATION after hide starts: if hide began 300 ms ago, 300 < 500 still
     * reports showing.
     */
    val isShowing: Boolean
        get() = showing || System.currentTimeMillis() - dismissTime < ANIM_DURATION
    /**
     * Status bar height plus 1dp, added to the measured height so the slide distance also covers
     * the status bar area.
     */
    private val topOffset = MyApp.instance.getStatusBarHeight() + MyApp.instance.dp2px(1f)
    /**
     * The top activity if one is still referenced, otherwise the application; show only displays
     * anything when this is an Activity.
     */
    val context: Context = MyApp.instance.topActivity.get() ?: MyApp.instance

    init {
        // Inflated with no parent because it is attached directly to the WindowManager.
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_exp, null, false)
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        rootView.run {
            isClickable = true
            isFocusableInTouchMode = true
            // Returns false so the view's own touch and click handling still runs. For example, if
            // slop is 9 px, a move from (10,10) to (20,10) is 10 > 9 and hides the banner.
            setOnTouchListener { _, ev ->
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownPoint = PointF(ev.x, ev.y)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (Math.abs(ev.x - touchDownPoint.x) > touchSlop
                            || Math.abs(ev.y - touchDownPoint.y) > touchSlop
                        ) hide()
                    }
                }
                false
            }
        }
        primaryTextView = rootView.findViewById(R.id.text_view1)
        secondaryTextView = rootView.findViewById(R.id.text_view2)
        coinLayout = rootView.findViewById(R.id.ll_coin)
        expLayout = rootView.findViewById(R.id.ll_exp)
        contentView = rootView.findViewById(R.id.root_view)
        statusBarView = rootView.findViewById(R.id.statusBar)
        // Rounded 8dp card with a 1px stroke and a top-to-bottom gradient between two window
        // colors.
        contentView.background = GradientDrawable().apply {
            setStroke(1, color(R.color.colorLineBg))
            cornerRadius = dp2pxFloat(8f)
            colors = intArrayOf(
                color(R.color.colorWindowBg),
                color(R.color.colorWindowGreyBg)
            )
            orientation = GradientDrawable.Orientation.TOP_BOTTOM
        }
    }

    /**
     * Does nothing if both message and coinText are null; a null part hides its row instead.
     */
    fun updateContent(message: String?, coinText: String?, showResult: Boolean, suffix: String) {
        if (message == null && coinText == null) return
        rootView.findViewById<AppCompatTextView>(R.id.expName).let {
            // Reformats the label's current text with the suffix.
            it.text = it.text.toString().applyFormat(suffix)
        }
        // With showResult, the spacer takes the status bar height plus 1dp so content sits below
        // the status bar; otherwise it collapses to zero.
        if (showResult) {
            statusBarView.layoutParams.height =
                MyApp.instance.getStatusBarHeight() + MyApp.instance.dp2px(1f)
        } else {
            statusBarView.layoutParams.height = 0
        }
        rootView.run {
            tag = message ?: coinText
        }
        var minLen = 0
        message?.let {

            primaryTextView.text = string(R.string.add_number).format(it)
            minLen += it.length
        } ?: run {
            expLayout.setVisible(false)
        }

        coinText?.let {
            secondaryTextView.text = string(R.string.add_number).format(it)
            minLen += it.length
        } ?: run {
            coinLayout.setVisible(false)
        }
        // Uses combined text length, e.g. "120" plus "15" gives 5 and the short duration, while
        // more than 10 characters selects the long one. The flag lives in the companion, so all
        // instances share it.
        longText = if (minLen > 10) 1 else 0
    }

    /**
     * Only shows when the context is an Activity that is neither finishing nor destroyed; every
     * other outcome still advances the dialog queue.
     */
    fun show() {
        (context as? Activity)?.apply {
            if (!isFinishing && !isDestroyed) {
                lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityPaused(activity: Activity) {}
                    override fun onActivityStarted(activity: Activity) {}
                    override fun onActivityDestroyed(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                    // Fires for any activity, so it checks that this toast's own activity stopped
                    // and that the view is attached before removing it without animation.
                    override fun onActivityStopped(activity: Activity) {
                        if (rootView.isAttachedToWindow && activity == this@ExpToast.context) {
                            this@ExpToast.windowManager.removeViewImmediate(rootView)
                            showing = false
                            MyApp.instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                            // todo  如果toast不被移除，主动移除
                            (AppContext.dialogQueues()[DialogLevel.second.name] as LinkedList<Any>?)?.poll()
                            AppContext.showNextDialog()
                        }
                    }

                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityResumed(activity: Activity) {}
                }
                try {
                    // The type and flags passed here are replaced in the apply block below.
                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,   //宽度
                        WindowManager.LayoutParams.WRAP_CONTENT,   //高度
                        0,                                         //窗口类型
                        0,                                         //窗口标志
                        WindowManager.LayoutParams.WRAP_CONTENT    //像素格式
                    )
                    params.apply {
                        height = WindowManager.LayoutParams.WRAP_CONTENT
                        gravity = Gravity.TOP
                        // These are distinct single-bit flags, so xor combines them just as or
                        // would.
                        flags =
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE xor WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN xor WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
                    }

                    this@ExpToast.windowManager.addView(rootView, params)
                    MyApp.instance.registerActivityLifecycleCallbacks(lifecycleCallbacks)
                    showing = true
                    rootView.run {

                        // Measures the view to get its height for the slide distance.
                        measure(
                            View.MeasureSpec.makeMeasureSpec(
                                0,
                                View.MeasureSpec.AT_MOST
                            ),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        )
                        "FIXED_MARGIN = $topOffset".logErrorDefaultTag()
                        // For example, a measured height of 150 px and a topOffset of 78 start the
                        // view at -228 and slide it to 0.
                        val height =
                            (measuredHeight + topOffset).toFloat()
                        val canceAnim =
                            ObjectAnimator.ofFloat(rootView, "translationY", -height, 0f).apply {
                                duration = ANIM_DURATION
                                start()
                            }
                        // Subtracts the animation time so the slide-out ends at the total
                        // duration: the long case waits 3000 ms, then animates for 500 ms.
                        rootView.postDelayed({
                            hide()
                        }, (if (longText == 1) LONG_DURATION_MS else SHORT_DURATION_MS) - ANIM_DURATION)
                    }
                } catch (e: Exception) {
                    // On failure, the callbacks are unregistered and the queue advances so later
                    // dialogs are not blocked.
                    e.printStackTrace()
                    MyApp.instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                    (AppContext.dialogQueues()[DialogLevel.second.name] as LinkedList<Any>?)?.poll()
                    AppContext.showNextDialog()
                }

            } else {
                // todo  如果toast不被移除，主动移除
                (AppContext.dialogQueues()[DialogLevel.second.name] as LinkedList<Any>?)?.poll()
                AppContext.showNextDialog()

            }
        } ?: run {
            // todo  如果toast不被移除，主动移除
            (AppContext.dialogQueues()[DialogLevel.second.name] as LinkedList<Any>?)?.poll()
            AppContext.showNextDialog()
        }

    }

    /**
     * Synchronized so the dismissing check and set cannot interleave between the touch-driven and
     * delayed calls.
     */
    @Synchronized
    fun hide() {

        if (dismissing) {
            return

        }

        dismissTime = System.currentTimeMillis()
        val height =
            rootView.run {
                measure(
                    View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.AT_MOST
                    ),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                (measuredHeight + topOffset).toFloat()
            }
        dismissing = true
        ObjectAnimator.ofFloat(rootView, "translationY", 0f, -height).apply {
            duration = ANIM_DURATION
            doOnEnd {
                Log.d("ExpToast", "doOnEnd #root.isAttachedToWindow->${rootView.isAttachedToWindow}")
                // Skips removal and queue advance if the view is already detached, e.g. after
                // onActivityStopped removed it and advanced the queue.
                if (rootView.isAttachedToWindow) {
                    windowManager.removeViewImmediate(rootView)
                    showing = false
                    MyApp.instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                    // todo  如果toast不被移除，主动移除
                    (AppContext.dialogQueues()[DialogLevel.second.name] as LinkedList<Any>?)?.poll()
                    AppContext.showNextDialog()
                }
            }
            start()
        }
    }

    /**
     * All durations are in milliseconds.
     */
    companion object {
        private var longText = 0
        private var LONG_DURATION_MS = 3500L
        private var SHORT_DURATION_MS = 2000L
        private var ANIM_DURATION = 500L
    }

}

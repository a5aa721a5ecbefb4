/*
 * Hosts `TabView` children and draws a sliding underline beneath the selected one.
 * `setOnTabSelectListener` sends each tab's clicks to the caller's listener and hooks each tab's
 * selection callback to `tabViewSelectListener`. That callback finds the selected child's index
 * and, after a short delay in a coroutine started by the imported `launch`, calls `moveLine`.
 * `moveLine` places the line directly the first time and animates it from the last position after
 * that.
 */
package com.renrorel.german.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.utils.CommonUtils
import com.renrorel.utils.launch as launchInLifecycle
import kotlinx.coroutines.delay

class TabViewLayout : RelativeLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    private var tabSelectListener: ((View) -> Unit)? = null
    private var startTab = 0
    private var lineAdded = false
    private var lineX = 0f

    /**
     * Only the `TabView` children present at this moment are wired, so tabs must be added before
     * calling this.
     */
    fun setOnTabSelectListener(l: (View) -> Unit) {
        this.tabSelectListener = l

        (0 until childCount).forEach {
            getChildAt(it).let { child ->
                if (child is TabView) {
                    child.setOnClickListener(tabClickListener)
                    child.tabSelectListener = tabViewSelectListener
                }
            }
        }
    }

    fun setStartTab(s: Int) {
        startTab = s
    }

    private val tabViewSelectListener: (View) -> Unit = { view ->
        (0 until this@TabViewLayout.childCount).forEach {
            this@TabViewLayout.getChildAt(it).let { child ->
                if (child.id == view.id) {
                    this@TabViewLayout.launchInLifecycle {
                        // Waits 100 ms before `moveLine` reads the child's measured width and x
                        // position.
                        delay(100)
                        moveLine(it)
                    }
                }
            }
        }
    }

    private val tabClickListener = View.OnClickListener { view ->
        tabSelectListener?.invoke(view)
    }

    private val lineView by lazy {
        View(context).apply {
            background = context.createGradientDrawable(dp2pxFloat(2f), color(R.color.colorTitleTextLevel1))
        }
    }

    private fun moveLine(i: Int) {
        CommonUtils.log("moveLine position:$i")
        getChildAt(i).let {
            // Centers the line under the child. For example, width 120, x 200 and a 30dp line of
            // 90px give 60 + 200 − 45 = 215.
            val neededX = it.measuredWidth / 2f + it.x - dp2px(30f) / 2f
            if (lineAdded) {
                // Animates from the previously stored `lineX`, so `lineX` must be updated after
                // every move.
                ObjectAnimator.ofFloat(lineView, "translationX", lineX, neededX)
                    .start()
            } else {
                lineView.translationX = neededX
            }
            lineX = neededX
            // The line is added only on the first move, after its translation is set, so it
            // appears already in place.
            if (!lineAdded) {
                addView(lineView, lineLp)
                lineAdded = true
            }
        }
    }

    /**
     * The line is 30dp wide and 4dp high, pinned to the bottom. The 30dp matches the half-width
     * subtracted in `moveLine`.
     */
    private val lineLp by lazy {
        LayoutParams(
            dp2px(30f),
            dp2px(4f)
        ).apply {
            addRule(ALIGN_PARENT_BOTTOM)
        }
    }

}

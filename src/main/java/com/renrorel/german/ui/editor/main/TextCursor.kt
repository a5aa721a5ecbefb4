/*
 * Draws an accent-coloured bar 2 dp wide, centred in the view, and blinks it with a self-reposting
 * runnable that flips the drawn flag every 500 ms. Visibility changes start the loop, and hiding
 * or detaching the view stops it. Each restart shows the bar solid first.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.renrorel.german.R

/**
 * The blinking caret an editor item (image, video, audio, link) shows on its left or right side when
 * the cursor stands before or after it. The item shows and hides it through its visibility.
 */
class TextCursor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }
    private val cursorWidth = 2f * context.resources.displayMetrics.density
    private var drawn = true

    private val blink = object : Runnable {
        override fun run() {
            drawn = !drawn
            invalidate()
            // Reposts itself, so one shown-then-hidden cycle lasts 1000 ms, until removeCallbacks
            // ends it.
            postDelayed(this, BLINK_MILLIS)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // getDefaultSize uses the 20 dp height only under an UNSPECIFIED spec; under AT_MOST or
        // EXACTLY the height is the spec size.
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize((20f * context.resources.displayMetrics.density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (drawn) {
            // Centres the bar: a view 30 px wide with a 6 px bar gives left 12 and right 18.
            val left = (width - cursorWidth) / 2
            canvas.drawRect(left, 0f, left + cursorWidth, height.toFloat(), paint)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Removing the pending run first keeps a second loop from running at twice the speed.
        removeCallbacks(blink)
        drawn = true
        // isShown also needs every ancestor to be visible, so a cursor inside a hidden parent does
        // not blink.
        if (isShown) postDelayed(blink, BLINK_MILLIS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(blink)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val BLINK_MILLIS = 500L
    }
}

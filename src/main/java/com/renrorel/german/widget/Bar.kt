/*
 * Draws a filled bar with rounded corners that covers the view's measured bounds, clipped to a
 * rectangle whose width comes from setProgress. onMeasure keeps rect equal to the view size.
 * setProgress rebuilds the clip path and invalidates, and onDraw clips to that path before
 * painting the rounded rectangle.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.utils.logError

class Bar : View {
    /**
     * 16dp is half of the 32dp clip height used by setProgress.
     */
    private val radius = dp2pxFloat(16f)
    private val rect = RectF()
    private val paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL
            flags = Paint.ANTI_ALIAS_FLAG
            isAntiAlias = true
            color = MyApp.instance.color(R.color.colorVoteBar)
        }
    }
    /**
     * Built lazily from rect, so if onDraw runs before setProgress, the clip covers the whole
     * measured rect and the full bar shows.
     */
    private val path by lazy {
        Path().apply {
            addRect(rect, Path.Direction.CCW)
        }
    }

    constructor(context: Context?) : super(context) {
        // Ensures onDraw is called for this view.
        setWillNotDraw(false)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setWillNotDraw(false)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        setWillNotDraw(false)
    }

    /**
     * progress is a width in pixels, not a fraction. Example: 120f clips to 0..120 px wide and
     * 32dp tall.
     */
    fun setProgress(progress: Float) {
        logError("Bar setProgress progress = $progress")
        path.reset()
        path.addRect(0f, 0f, progress.toFloat(), (dp2pxFloat(32f) * 1f).toFloat(), Path.Direction.CCW)
        invalidate()
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        rect.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        logError("onDraw rect = $rect path = $path.")
        super.onDraw(canvas)
        canvas.run {
            // Clipping first keeps the left corners rounded, while the right end is cut straight
            // at the progress width until it reaches the rounded part.
            clipPath(path)
            drawRoundRect(rect, radius, radius, paint)
        }
    }
}

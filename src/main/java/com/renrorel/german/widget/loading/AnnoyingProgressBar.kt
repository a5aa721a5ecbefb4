/*
 * Draws a circular progress ring whose arc grows clockwise from the top as setProgress moves from
 * 0 to 100. The setters only store state that onDraw reads, so setProgress and setCancel call
 * invalidate, while a new colour shows on the next redraw. setProgress also fires the end listener
 * once, when 100 is first reached.
 */
package com.renrorel.german.widget.loading

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.renrorel.german.extension.dp2px
import kotlin.math.min

class AnnoyingProgressBar : View {

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    companion object {
        private const val TAG = "BothWayProgressBar"
    }

    private var viewWidth = 0F
    private var viewHeight = 0F
    private var progress: Int = 0
    private var progressColor: Int = 0
    private val paint = Paint()
    private val rectF = RectF()
    private var progressEndListener: OnProgressEndListener? = null
    /**
     * When true, the next draw paints a transparent ring and clears the flag, so cancelling
     * affects a single frame.
     */
    private var cancelled = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        viewWidth = getWidth().toFloat()
        viewHeight = getHeight().toFloat()
        // The ring is drawn in the top-left square whose side is the smaller dimension.
        if (viewWidth != viewHeight) {
            //高度不一样的时候，取小的值
            viewHeight = min(viewWidth, viewHeight)
            viewWidth = viewHeight
        }

        val strokeW = dp2px(context, 3f).toFloat() //设置画笔宽度
        paint.isAntiAlias = true //设置抗锯齿
        paint.strokeWidth = strokeW
        paint.style = Paint.Style.STROKE
        // The rect is inset by half the stroke, plus small extra margins, so the line stays inside
        // the view.
        rectF.left = strokeW / 2 + 0.8f
        rectF.top = strokeW / 2 + 0.8f
        rectF.right = viewWidth - strokeW / 2 - 1.5f
        rectF.bottom = viewHeight - strokeW / 2 - 1.5f
        if (cancelled) {
            paint.color = Color.TRANSPARENT //画笔颜色
            canvas.drawArc(rectF, -90f, 360f, false, paint)
            cancelled = false
            return
        }

        if (1 <= progress && 100 >= progress) {
            //画圆形线条
            paint.color = progressColor //画笔颜色
            // The sweep is progress/100 of a full turn, starting at -90 degrees (12 o'clock); for
            // example, 25 gives 90 degrees, a quarter ring.
            canvas.drawArc(rectF, -90f, progress.toFloat() / 100 * 360, false, paint) //画圆弧
        } else {
            if (progress == 0) {
                paint.color = Color.TRANSPARENT //画笔颜色
                canvas.drawArc(rectF, -90f, 360f, false, paint)
            } else if (progress == 100){
                progressEndListener?.onProgressEnd()
            }
        }
    }

    /**
     * 设置进度0-100时更新圆环进度
     */
    fun setProgress(progress: Int) {
        // The end listener runs once, when the progress first reaches 100, not on each redraw.
        val reachedEnd = progress == 100 && this.progress != 100
        this.progress = progress
        invalidate()
        if (reachedEnd) progressEndListener?.onProgressEnd()
    }

    /**
     * 设置圆环颜色
     */
    fun setProgressColor(progressColor: Int) {
        this.progressColor = progressColor
    }

    fun setCancel(isCancel: Boolean) {
        cancelled = isCancel
        invalidate()
    }

    fun setOnProgressEndListener(onProgressEndListener: OnProgressEndListener) {
        progressEndListener = onProgressEndListener
    }

    interface OnProgressEndListener {
        fun onProgressEnd()
    }
}

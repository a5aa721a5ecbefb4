/*
 * Draws a circular progress ring on top of a FrameLayout's children. setProgress stores a fraction
 * and invalidates the view, and onDraw turns that fraction into an arc that starts at twelve
 * o'clock. The paint and the arc bounds are created lazily and reused on every draw.
 */
package com.renrorel.german.widget.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat

class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    //圆环的宽度是2
    private val strokeWidth = MyApp.instance.dp2pxFloat(2f)

    init {
        // FrameLayout skips onDraw by default, so without this the ring would never be drawn.
        setWillNotDraw(false)
    }

    /**
     * progress取百分比后展示到view中， 取值范围(0, 1)
     */
    var mProgress: Float = 0f
        private set

    /**
     * The value is not clamped; onDraw decides what each range shows.
     */
    fun setProgress(progress: Float) {
        mProgress = progress
        invalidate()
    }

    //画笔
    private val strokePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            strokeWidth = this@CircleProgressView.strokeWidth          //:设置线条大小
            style = Paint.Style.STROKE                                 //设置画笔为空心
            strokeCap = Paint.Cap.ROUND                                //设置线条末端样式：圆头
        }
    }

    //绘制范围
    private val rectF by lazy {
        // Insetting by half the stroke keeps the stroke inside the view; width and height are read
        // on first access, normally during the first draw.
        RectF(
            strokeWidth / 2 + .8f,
            strokeWidth / 2 + .8f,
            width.toFloat() - strokeWidth / 2 - 1.5f,
            height.toFloat() - strokeWidth / 2 - 1.5f
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // For example, 0.25 sweeps 90 degrees clockwise from the top to three o'clock; values at
        // or above 1, or below 0, draw nothing.
        if (mProgress > 0f && mProgress < 1f) {
            //设置进度颜色
            strokePaint.color = context.resources.getColor(R.color.color_0CD09A)
            //绘制圆弧
            canvas?.drawArc(
                rectF,
                -90f,
                360f * mProgress,
                false,
                strokePaint
            )
        } else if (mProgress == 0f) {
            // At zero a full circle is drawn in a transparent colour, so nothing visible appears.
            strokePaint.color = Color.TRANSPARENT
            canvas?.drawArc(
                rectF,
                -90f,
                360f,
                false,
                strokePaint
            )
        }
    }
}

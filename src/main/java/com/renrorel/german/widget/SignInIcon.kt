/*
 * View that draws a rounded rectangle filled with a top-to-bottom gradient and outlined by a thin
 * stroke; setColors stores the three colours and asks for a redraw.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * The rounded card behind a day of the sign-in dialog: filled top to bottom from the first colour to
 * the second and edged with the third ([setColors]; the space's theme colour marks the day to sign).
 */
class SignInIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Both start at 0, which is transparent, so the fill draws nothing before setColors.
     */
    private var startColor = 0
    private var endColor = 0
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // One dp in pixels, such as 3 px at density 3.
        strokeWidth = 1f * context.resources.displayMetrics.density
    }
    /**
     * Six dp of corner radius, such as 18 px at density 3.
     */
    private val radius = 6f * context.resources.displayMetrics.density
    private val bounds = RectF()

    fun setColors(startColor: Int, endColor: Int, borderColor: Int) {
        this.startColor = startColor
        this.endColor = endColor
        strokePaint.color = borderColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Half the stroke falls outside the path, so this inset keeps the outline inside the view:
        // 1.5 px on each side at density 3.
        val inset = strokePaint.strokeWidth / 2
        bounds.set(inset, inset, width - inset, height - inset)
        // The gradient is rebuilt on each draw, so a new height or new colours take effect.
        fillPaint.shader = LinearGradient(0f, 0f, 0f, height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
        // The fill is drawn first, so the outline sits on top of it.
        canvas.drawRoundRect(bounds, radius, radius, fillPaint)
        canvas.drawRoundRect(bounds, radius, radius, strokePaint)
    }
}

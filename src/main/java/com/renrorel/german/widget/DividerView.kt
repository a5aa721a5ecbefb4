/*
 * Draws a divider across the view in one color, in one of three modes: a solid line, a row of
 * circles or a row of rectangles. Mode, color, spacing and dash width come from the DividerView
 * styleable attributes or from the setters, and onDraw chooses the routine by mode.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.color

class DividerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var dividerMode: Int = 0
    private var dividerColor = color(context, R.color.color_F4F4F4)
    private var dividerModeSpace = 0f
    private var dividerModeDashWidth = 0f
    private val paint = Paint().apply {
        style = Paint.Style.FILL
        flags = Paint.ANTI_ALIAS_FLAG
    }

    init {
        loadAttributes(attrs)
    }

    private fun loadAttributes(attrs: AttributeSet?) {
        attrs?.let {
            val styles = context.obtainStyledAttributes(attrs, R.styleable.DividerView)
            // Attributes are read by position in the styleable array: 0 is color, 1 is mode, 2 is
            // dash width and 3 is space.
            dividerMode = styles.getInt(1, MODE_NORMAL)
            dividerColor = styles.getColor(0, color(context, R.color.color_F4F4F4))
            dividerModeSpace = styles.getDimension(3, 0f)
            dividerModeDashWidth = styles.getDimension(2, 0f)
            styles.recycle()
        }
    }

    /**
     * The setters only store values and do not invalidate, so a change shows on the next draw.
     */
    fun setDividerMode(dividerMode: Int) {
        this.dividerMode = dividerMode
    }

    fun setDividerColor(dividerColor: Int) {
        this.dividerColor = dividerColor
    }

    fun setDividerModeSpace(dividerModeSpace: Float) {
        this.dividerModeSpace = dividerModeSpace
    }

    fun setDividerModeDashWidth(dividerModeDashWidth: Float) {
        this.dividerModeDashWidth = dividerModeDashWidth
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        paint.color = dividerColor
        // A mode outside the three constants draws nothing.
        when (dividerMode) {
            MODE_NORMAL -> drawSolidLine(canvas)
            MODE_DOTTED -> drawDots(canvas)
            MODE_DASHES -> drawDashes(canvas)
        }
    }

    private fun drawSolidLine(canvas: Canvas?) {
        canvas ?: return
        val startX = 0f
        val startY = 0f
        val stopX = measuredWidth.toFloat()
        val stopY = measuredHeight.toFloat()
        // The line runs from the top-left to the bottom-right corner, so it lies flat only for a
        // very thin view.
        canvas.drawLine(startX, startY, stopX, stopY, paint)
    }

    private fun drawDots(canvas: Canvas?) {
        canvas ?: return
        // Each dot's diameter equals the height, and the step is height plus space, truncated to
        // Int. Height 4 and space 6 give centers at 2, 12 and 22; a step below 1 makes step throw
        // IllegalArgumentException.
        for (x in 0..measuredWidth step (measuredHeight + dividerModeSpace).toInt()) {
            canvas.drawCircle(
                x.toFloat() + measuredHeight.toFloat() / 2,
                measuredHeight.toFloat() / 2, measuredHeight.toFloat() / 2,
                paint
            )
        }
    }

    private fun drawDashes(canvas: Canvas?) {
        canvas ?: return
        // The step is dash width plus space. Dash 8 and space 4 on a 30-pixel width draw
        // rectangles starting at 0, 12 and 24; leaving both at 0 makes step throw.
        for (x in 0..measuredWidth step (dividerModeDashWidth + dividerModeSpace).toInt()) {
            canvas.drawRect(
                x.toFloat(), 0f, x.toFloat() + dividerModeDashWidth, measuredHeight.toFloat(), paint
            )
        }
    }

    companion object {
        const val MODE_NORMAL = 0
        const val MODE_DOTTED = 1
        const val MODE_DASHES = 2
    }
}

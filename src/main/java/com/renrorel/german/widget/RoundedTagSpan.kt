/*
 * Draws a text span as a bold tag on a rounded coloured background, optionally followed by an
 * arrow drawable. getSize reserves width for the padded text and arrow, and draw paints the
 * background, then the text, then the arrow centred on the text.
 */
package com.renrorel.german.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.style.ReplacementSpan

// 圆角背景标签：背景、文字和可选的箭头图标分开绘制
class RoundedTagSpan(
        private val arrowDrawable: Drawable?,
        private val bgRadius: Float,
        private val backgroundColor: Int,
        private val foregroudColor: Int,
        private val textSize: Int,
        private val drawPadding: Int,
        private val padding: Rect
) : ReplacementSpan() {

    private val textBounds = Rect()
    private val bgDrawable = GradientDrawable()

    override fun getSize(paint: Paint?, text: CharSequence?, start: Int, end: Int, fontMetrics: Paint.FontMetricsInt?): Int {
        // The reported width covers the text at the span's text size, the padding and, when
        // present, drawPadding and the arrow.
        if (paint == null) return 0
        val oldSize = paint.textSize
        paint.textSize = textSize.toFloat()
        val textWidth = paint.measureText(text, start, end).toInt()
        paint.textSize = oldSize
        val bgWidth = padding.left + textWidth + padding.right
        // The arrow's bounds.right serves as its width here and bounds.bottom as its height in
        // draw, so the caller must set bounds starting at 0,0 before the span is used.
        val arrowEnd = arrowDrawable?.let { padding.left + textWidth + drawPadding + it.bounds.right } ?: 0
        // Example: padding 8 on each side, text 40, drawPadding 4 and a 12px arrow give max(56,
        // 64) = 64.
        return maxOf(bgWidth, arrowEnd)
    }

    override fun draw(canvas: Canvas?, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint?) {
        paint?.let {
            it.textSize = textSize.toFloat()
            // canvas.drawText 是按照文字的左下角开始绘制的，获取画布中总体文字绘制区域时，则由原来的left，bottom转向left,top
            textBounds.set(x.toInt(), top - padding.top, x.toInt() + it.measureText(text, start, end).toInt() + padding.left + padding.right, bottom + padding.bottom)

            // Set bg
            bgDrawable.setColor(backgroundColor)
            bgDrawable.bounds = textBounds
            bgDrawable.cornerRadius = bgRadius
            bgDrawable.draw(canvas)

            // Draw text in new color
            it.color = foregroudColor
            it.isFakeBoldText = true
            canvas?.drawText(text, start, end, x + padding.left, y.toFloat(), it)

            arrowDrawable?.let { d ->
                val fontMetrics = it.fontMetricsInt
                // 文字的最佳垂直显示距离
                val transY = (y + y + fontMetrics.descent + fontMetrics.ascent) / 2 - d.bounds.bottom / 2
                // Moving the canvas instead of the bounds leaves the drawable's bounds untouched,
                // and save/restore keep the shift out of later drawing.
                canvas?.save()
                canvas?.translate(x + padding.left + it.measureText(text, start, end).toInt() + drawPadding, transY.toFloat())
                d.draw(canvas)
                canvas?.restore()
            }
        }
    }
}

/*
 * An ImageSpan that reserves line height from the drawable's bounds and draws the drawable
 * centered between the line's top and bottom. getSize sets the metrics that size the line, and
 * draw then places the drawable using the line bounds it receives, so the drawable's bounds must
 * be set before layout.
 */
package com.renrorel.german.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class CenteredImageSpan : ImageSpan {
    private val translateY: Int

    constructor(drawable: Drawable, verticalAlignment: Int, translateY: Int = 0, source: String = ""): super(drawable, source, verticalAlignment) {
        this.translateY = translateY
    }
    /**
     * Adjusts the font metrics so that the drawable is centered vertically against the text.
     */
    override fun getSize(
        paint: Paint, text: CharSequence?,
        start: Int, end: Int, fontMetricsInt: Paint.FontMetricsInt?
    ): Int {
        val drawable = drawable
        val rect = drawable.bounds

        // Ascent and descent together span exactly the drawable height, shifted up by a quarter of
        // the font height; for example, a 40 px drawable with a 32 px font height gives ascent -28
        // and descent 12.
        if (fontMetricsInt != null) {
            val fmPaint = paint.fontMetricsInt
            val fontHeight = fmPaint.bottom - fmPaint.top
            val halfDrHeight = (rect.bottom - rect.top) / 2
            val quarterFontHeight = fontHeight / 4
            val centerY = halfDrHeight - quarterFontHeight
            fontMetricsInt.ascent = -(halfDrHeight + quarterFontHeight)
            fontMetricsInt.top = fontMetricsInt.ascent
            fontMetricsInt.bottom = centerY
            fontMetricsInt.descent = fontMetricsInt.bottom
        }

        return rect.right
    }

    override fun draw(
        canvas: Canvas?, text: CharSequence?,
        start: Int, end: Int, x: Float,
        top: Int, y: Int, bottom: Int, paint: Paint?
    ) {
        val drawable = drawable
        var transY = 0

        // Draw the Drawable after we have vertically centered it.
        canvas?.save()

        // This is the offset that centers the drawable in the line; with top 0, bottom 60 and a
        // drawable bottom of 40 it is 10.
        val bottom = (bottom - top - drawable.bounds.bottom) / 2
        transY = bottom + top
        canvas?.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas?.restore()
    }
}

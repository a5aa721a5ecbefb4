/*
 * Span that applies one typeface when text is both measured and drawn, so widths match what is
 * painted. Bold or italic from the previous typeface that the new one lacks is imitated with fake
 * bold and skew.
 */
package com.renrorel.german.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(typeface: Typeface) : MetricAffectingSpan() {

    private val typeface: Typeface

    init {
        this.typeface = typeface
    }

    override fun updateDrawState(drawState: TextPaint) {
        applyTypeface(drawState)

    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }


    private fun applyTypeface(paint: Paint) {
        val oldStyle: Int
        val old = paint.typeface
        oldStyle = old?.style ?: 0
        // Style bits the old paint had but the new typeface lacks. For example, old BOLD|ITALIC
        // (3) with a new BOLD (1) gives 3 and ~1 = 2, so only the skew is applied.
        val fake = oldStyle and typeface.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }

}

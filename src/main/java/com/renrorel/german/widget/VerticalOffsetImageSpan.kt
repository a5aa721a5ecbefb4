/*
 * An image span that draws its drawable vertically centred between the text's ascent and descent,
 * then shifted down by transYSize.
 */
package com.renrorel.german.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class VerticalOffsetImageSpan(
  d: Drawable,
  verticalAlignment: Int,
  private val transYSize: Int = 0,
  source: String = ""
): ImageSpan(d, source, verticalAlignment) {

  override fun draw(canvas: Canvas?, text: CharSequence?,
                    start: Int, end: Int, x: Float, top: Int,
                    y: Int, bottom: Int, paint: Paint?) {
    val b = drawable
    val fm = paint?.fontMetricsInt!!
    // For example, y=100, ascent=-40 and descent=10 give (110+60)/2 = 85; a drawable with bottom
    // 30 then starts at 85-15 = 70, plus transYSize.
    val transY = (y + fm.descent + y + fm.ascent) / 2 - b.bounds.bottom/2 + transYSize
    canvas?.apply {
      save()
      translate(x,transY.toFloat())
    }

    b.draw(canvas)
    canvas?.restore()
  }

}

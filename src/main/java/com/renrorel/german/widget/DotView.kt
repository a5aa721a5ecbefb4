/*
 * Draws one filled circle centred in the view, with a radius of half the width, using a paint
 * created lazily on first use in a gray color resource; the public paint getter lets callers
 * change it.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.color

class DotView : View {
    private val paintLazy by lazy {
        Paint().apply {
            isAntiAlias = true
            color = color(R.color.color_B7B7B7)
        }
    }

    val paint: Paint
        get() = paintLazy

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        // Draw the circle in the center
        canvas.drawCircle(
            width / 2f, height / 2f,
            width / 2f, paint
        )
    }
}

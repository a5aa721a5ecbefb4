/*
 * Paints its text with a left-to-right linear gradient between two colors, both white until
 * setGradientColors is called. The colors are kept in fields. onLayout rebuilds the gradient from
 * them at the current width and sets it as the text paint's shader, so a color change shows on the
 * layout pass that setGradientColors requests.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.utils.logErrorDefaultTag

class GradientColorTextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    private var startColor = color(R.color.color_FFFFFF)
    private var endColor = color(R.color.color_FFFFFF)
    /**
     * Built during construction, before the view has been laid out; onLayout replaces it.
     */
    private var gradient =
        LinearGradient(0f, 0f, width.toFloat(), 0f, startColor, endColor, Shader.TileMode.CLAMP)

    fun setGradientColors(startColor: Int, endColor: Int) {
        // Schedules the layout pass in which the new colors reach the paint; the gradient built
        // below is not put on the paint here.
        requestLayout()
        this.startColor = startColor
        this.endColor = endColor
        gradient = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            0f,
            startColor,
            endColor,
            Shader.TileMode.CLAMP
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        "changed = $changed".logErrorDefaultTag()
        // The gradient is rebuilt for the current width and applied on every layout pass so the
        // latest gradient replaces whatever the paint held.
        gradient =
            LinearGradient(0f, 0f, width.toFloat(), 0f, startColor, endColor, Shader.TileMode.CLAMP)
        paint.shader = gradient
    }
}

/*
 * FrameLayout that measures as usual, then shortens its height by the spacing below the last line
 * of its first visible TextView child.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Holds a topic's or comment's text. A TextView adds its line spacing below the last line too; the
 * container measures itself without that trailing space so the text lines up with what follows it.
 */
class TextExtraSpaceContainer2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Only the first visible TextView child counts; with none, the normal height stands.
        val text = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is TextView && it.visibility != GONE } as? TextView ?: return
        // Without a layout there are no line metrics, so the height stays as measured.
        val layout = text.layout ?: return
        if (layout.lineCount <= 0) return
        val lastLine = layout.lineCount - 1
        // The extra space is what the last line takes beyond its glyphs' descent.
        val extra = layout.getLineBottom(lastLine) - layout.getLineBaseline(lastLine) - layout.getLineDescent(lastLine)
        // Skipped when nothing is extra or when the trim would leave no height; the width is kept.
        if (extra > 0 && measuredHeight > extra) {
            setMeasuredDimension(measuredWidth, measuredHeight - extra)
        }
    }
}

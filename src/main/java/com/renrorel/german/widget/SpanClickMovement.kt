/*
 * A single shared LinkMovementMethod that maps the touch point to a text offset through the
 * TextView's Layout. It highlights a ClickableSpan on finger down and fires it on finger up. Moves
 * are swallowed without scrolling, and touches away from any span clear the selection before the
 * default handling runs.
 */
package com.renrorel.german.widget

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

class SpanClickMovement private constructor() : LinkMovementMethod() {

    companion object {
        val instance = SpanClickMovement()
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_MOVE) return true
        if (buffer.isEmpty()) return true
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            var x = event.x.toInt()
            var y = event.y.toInt()
            // Turns view coordinates into layout coordinates by removing padding and adding the
            // current scroll.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY
            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            val spans = buffer.getSpans(off, off, ClickableSpan::class.java)
            if (spans.isNotEmpty()) {
                val span = spans[0]
                val start = buffer.getSpanStart(span)
                // The end is made inclusive: a span over offsets 3 until 7 gives start 3 and end
                // 6, so a touch that resolves to offset 7 falls outside it.
                val end = buffer.getSpanEnd(span) - 1
                // getOffsetForHorizontal returns the line end for a tap past the last character,
                // so this check rejects taps in the blank space after the text.
                if (start <= off && end >= off) if (off < layout.getLineEnd(line)) {
                    if (action == MotionEvent.ACTION_UP) {
                        spans[0].onClick(widget)
                    } else {
                        Selection.setSelection(
                            buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0])
                        )
                    }
                }
                // Returned even when the touch misses the span's bounds, so the default handler
                // never sees such events.
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}

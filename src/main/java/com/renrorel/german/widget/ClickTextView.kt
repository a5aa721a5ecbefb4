/*
 * Displays rich text whose links can be tapped, through ClickLinkMovementMethod, and keeps the
 * text from scrolling. When the text is not selectable, onTouchEvent reports a touch as handled
 * only if linkHit was set during the parent's handling, so touches elsewhere reach the parent
 * views. updateCursorDrawable measures the gap under the last text line and, by reflection,
 * switches TextView's cursor drawable by comparing that gap against a 1dp threshold.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px

/**
 *  描述：用于展示富文本，支持链接点击
 */
open class ClickTextView : androidx.emoji.widget.EmojiAppCompatTextView {
    private var longClickFunction: ((View, Point) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    init {
        // The movement method is installed here so that link taps are handled for every instance.
        movementMethod = ClickLinkMovementMethod.getInstance()
        isFocusable = isTextSelectable
    }

    // 不滚动文本内容
    override fun scrollTo(x: Int, y: Int) {

    }

    /**
     * Empty overrides for both scroll methods keep the text from being scrolled by any caller,
     * including the movement method.
     */
    override fun scrollBy(x: Int, y: Int) {
    }

    /**
     * Reset at the start of every touch event so a hit from an earlier event cannot carry over; it
     * is public so it can be set while super handles the event.
     */
    var linkHit = false

    override fun hasFocusable(): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        linkHit = false
        val res = super.onTouchEvent(event)

        // Selectable text keeps the normal result; otherwise the view claims only touches that hit
        // a link.
        return if (isTextSelectable) {
            res
        } else {
            linkHit
        }
    }

    fun setOnLongClickFunction(block: (View, Point) -> Unit) {
        longClickFunction = block
    }

    /**
     * The 1dp threshold in pixels; gaps at or below it use the normal cursor drawable.
     */
    private val cursorThreshold = context.dp2px(1f)

    /**
     * Kept between calls: if there are no lines or the heights differ, the previous gap is reused.
     */
    private var bottomGap = 0

    /**
     * hook method for EditText/TextView
     */
    fun updateCursorDrawable(): Int {
        // 获得Text的最后一行与TextView底部的距离
        val lastLineIndex = lineCount - 1
        if (lastLineIndex >= 0) {
            val textLayout = layout
            // 底部到最后一行得高度（包括了数值大小测量）
            val lastLineHeight = Rect()
            // getLineBounds returns the line's baseline and fills the rect with the line's bounds.
            val lastLineBottom = getLineBounds(lastLineIndex, lastLineHeight)
            // 布局高度与测量高度一致时才计算底部间距
            val isLayoutOverMeasured = measuredHeight == textLayout.height
            if (isLayoutOverMeasured) {
                // Gap = line bottom − (baseline + descent); e.g. bottom 120, baseline 100 and
                // descent 8 give 12px, which is above a 3px threshold, so the no-reduce cursor is
                // chosen.
                bottomGap = lastLineHeight.bottom - (lastLineBottom + textLayout.paint.fontMetricsInt.descent)
            }
        }
        try {
            // Reaches a private TextView field by reflection; if the lookup or the set throws, the
            // catch leaves the cursor as it was.
            val cursorRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            cursorRes.isAccessible = true
            // 下方保留间距值
            if (bottomGap > cursorThreshold) {
                cursorRes.set(this, R.drawable.text_cursor_no_reduce_padding)
            } else {
                cursorRes.set(this, R.drawable.text_cursor_normal)
            }
        } catch (ignored: Exception) {
        }

        // The gap is returned even when the cursor could not be changed.
        return bottomGap
    }
}

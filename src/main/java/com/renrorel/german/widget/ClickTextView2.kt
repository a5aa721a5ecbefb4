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

open class ClickTextView2 : EmojiAppCompatTextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        movementMethod = ClickLinkMovementMethod.getInstance()
        isFocusable = isTextSelectable
    }

    var linkHit = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Reset before each event so a link hit from an earlier gesture never leaks into this one.
        linkHit = false
        val res = super.onTouchEvent(event)

        // only a touched link consumes the event unless the text is selectable
        val result = if (!isTextSelectable) linkHit else res
        // Returning false whenever no link was hit lets taps on plain text fall through to the
        // parent, unless the text is selectable.
        return result
    }

    override fun scrollTo(x: Int, y: Int) {
        // scrolling is ignored
    }

    private var longClickBlock: ((View, Point) -> Unit)? = null

    /**
     * Sets a longPress function.
     */
    fun setOnLongClickFunction(block: (View, Point) -> Unit) {
        longClickBlock = block
    }

    // 底部空间
    private var extraBottomSpace = 0

    /**
     * 如果文字过多，文字下面的底部空间也会包含在文字选择光标高度中，导致光标太长。
     * 为了避免该问题，需要直接将最后一行文字高度作为文字选择光标高度。
     *
     * @return 底部的空间
     */
    fun adjustCursorDrawable(): Int {
        val layoutCount: Int = this.lineCount - 1
        if (layoutCount >= 0) {
            val bounds = Rect()
            val baseline = getLineBounds(layoutCount, bounds)
            // Extra bottom space is measured only when the view is exactly as tall as its layout;
            // otherwise the value from the previous call is kept.
            if (this.measuredHeight == layout.height) {
                // The last line's bounds minus its baseline plus descent is the gap below the
                // glyphs, e.g. bottom 120, baseline 100, descent 8 gives 12 px.
                extraBottomSpace = bounds.bottom - (baseline + layout.paint.fontMetricsInt.descent)
            }
        }

        // 根据底部空间选择光标样式
        try {
            // The cursor drawable is set through a private TextView field; if the lookup or write
            // fails, the exception is swallowed and the current cursor stays.
            val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            field.isAccessible = true
            // 底部空间大于 1dp 时使用不缩减 padding 的光标，否则使用常规的光标
            if (extraBottomSpace > cursorThreshold) {
                field[this] = R.drawable.text_cursor_no_reduce_padding
            } else {
                field[this] = R.drawable.text_cursor_normal
            }
        } catch (exception: Exception) {
        }
        return extraBottomSpace
    }

    /**
     * Declared after the constructors' init block, so it is only ready once construction finishes;
     * calling adjustCursorDrawable during init would read 0.
     */
    private val cursorThreshold = context.dp2px(1f)

    override fun scrollBy(x: Int, y: Int) {}

    override fun hasFocusable(): Boolean {
        return false
    }
}

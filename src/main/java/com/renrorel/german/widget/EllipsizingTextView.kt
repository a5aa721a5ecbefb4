/*
 * Ellipsizes a spanned text while drawing. It keeps the full text given through setText, lays it
 * out with a StaticLayout at the current content width, and when it needs more lines than allowed,
 * cuts at the end of the last allowed line and appends a configurable ending. The line limit is
 * maxLines, or, when that is unlimited, as many whole lines as fit in the view height. Changes to
 * text, maxLines, size or padding set needsRelayout, and onDraw then redoes the cut. The ending is
 * set under ignoreTextChange so it does not replace the stored full text, and listeners hear only
 * when the ellipsized state flips.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.textWidth as measureTextWidth
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.utils.screenWidth as getScreenWidth

class EllipsizingTextView : ClickTextView {

    /**
     * Interface for listening to the ellipsize state.
     */
    interface EllipsizeListener {

        /**
         * Called when the ellipsize state changes.
         * @param isEllipsized `true` if text is ellipsized
         */
        fun onEllipsizeChanged(isEllipsized: Boolean)

    }

    private val listeners = ArrayList<EllipsizeListener>()
    private var ellipsized: Boolean = false
    private var needsRelayout = false
    private var fullText: Spanned? = null
    private var maxLines: Int = 0
    private var lastHeight: Int = 0
    private var ignoreTextChange: Boolean = false

    /**
     * Replaced whole by the endingText setter, which drops any colour span set on it before.
     */
    private var endingSpan: SpannableStringBuilder =
        SpannableStringBuilder("...")
    var fixHeight = false

    private fun getLinesCount(): Int {
        return if (isMaxLinesUnlimited()) {
            val numberOfFullyVisibleLines = getFullyVisibleLinesCount()
            if (numberOfFullyVisibleLines > 0) numberOfFullyVisibleLines else 1
        } else {
            this.maxLines
        }
    }

    private fun getFullyVisibleLinesCount(): Int {
        // Lays out an empty text only to get the height of one line.
        val layout = this.createLayout(SpannedString(""))
        val height = this.height - this.paddingTop - this.paddingBottom
        val lineHeight = layout.getLineBottom(0)
        // Integer division drops a partly visible line: height 100 and line height 24 give 4.
        return height / lineHeight
    }

    /**
     * Used only to decide whether the last kept line leaves room for the ending; setFixedWidth
     * overrides it.
     */
    private var fixedWidth: Int = MyApp.instance.getScreenWidth() - MyApp.instance.dp2px(40f)

    fun setFixedWidth(width: Int) {
        fixedWidth = width
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        // Turns off the built-in ellipsize so only ellipsizeIfNeeded shortens text; the
        // setEllipsize override ignores later calls.
        super.setEllipsize(null)
        val arr = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.maxLines))
        // A missing android:maxLines yields Integer.MAX_VALUE, which isMaxLinesUnlimited treats as
        // no limit.
        setMaxLines(arr.getInt(0, Integer.MAX_VALUE))

        val arr1 = context.obtainStyledAttributes(attrs, R.styleable.EllipsizingTextView)

        arr1.getString(0)?.also {
            endingText = it
        }
        arr1.recycle()
        arr.recycle()
    }

    override fun setMaxLines(maxLines: Int) {
        super.setMaxLines(maxLines)
        this.maxLines = maxLines
        this.needsRelayout = true
    }

    override fun getMaxLines(): Int {
        return this.maxLines
    }

    fun isMaxLinesUnlimited(): Boolean {
        return this.maxLines == Integer.MAX_VALUE
    }

    var endingText: String = ""
        set(value) {
            field = value
            endingSpan = SpannableStringBuilder(value)
        }

    fun setEndTextColor(themeColor: ThemeColor?) {
        // Colours only the characters after the first three, so endings of three characters or
        // fewer stay uncoloured; call it after setting endingText, which replaces this builder.
        if (endingSpan.length > 3) {
            endingSpan.setSpan(
                ThemeColorSpan(themeColor, themeColor?.color() ?: color(R.color.colorAccent)),
                3,
                endingSpan.length,
                0
            )
        }
    }

    override fun setEllipsize(where: TextUtils.TruncateAt) {
        // Ignored: ellipsizing is done by ellipsizeIfNeeded().
    }

    override fun setText(text: CharSequence, type: BufferType) {
        if (!ignoreTextChange) {
            // Plain input is wrapped so it is recorded as the full text too.
            this.fullText = if (text is Spanned) text else SpannedString(text)
            this.needsRelayout = true
        }
        super.setText(text, type)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only with no maxLines limit does a new size force a recount here, since the line limit
        // then comes from the height.
        if (isMaxLinesUnlimited()) {
            this.needsRelayout = true
        }
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        if (isMaxLinesUnlimited()) {
            this.needsRelayout = true
        }
    }


    override fun onDraw(canvas: Canvas) {
        // Runs just before drawing, when width and height are known; the flag stays set while the
        // full text is null or blank.
        if (needsRelayout) {
            ellipsizeIfNeeded()
        }
        super.onDraw(canvas)
    }

    private fun ellipsizeIfNeeded() {

        fullText?.also { full ->
            if (full.isBlank()) {
                return@also
            }

            val layout = createLayout(full)
            val layoutLineCount = layout.lineCount
            val maxLines = getLinesCount()
            var ellipsized = false
            var text: Spanned = full
            // True only when a limit of 1 or more exists and the full layout has more lines than
            // it.
            if (maxLines in 1 until layoutLineCount) {
                ellipsized = true
                // End offset of the last allowed line, including its newline if it has one.
                var lineEnd = layout.getLineEnd(maxLines - 1)
                val lineStart = layout.getLineStart(maxLines - 1)
                //去掉换行
                var padStr = full.subSequence(0, lineEnd) as Spanned
                if (padStr.endsWith("\n")) {
                    lineEnd--
                    padStr = padStr.subSequence(0, lineEnd) as Spanned
                }
                text = TextUtils.concat(
                    padStr,
                    endingSpan
                ) as Spanned
                // 再算一遍是否超了，超了就截掉末尾给省略号腾位置
                val newLayout = createLayout(text)

                // Still more lines means the appended ending wrapped onto a new line.
                if (newLayout.lineCount > maxLines) {
                    val append = endingSpan.toString()
                    val appendLength = this.measureTextWidth(append)
                    var lastIndex = padStr.length - 1
                    var contentLength = 0
                    // Moves k down from the last index until the chars from k - 1 up to, but not
                    // including, the last one are wider than the ending; contentLength = k then
                    // keeps the text before k, and stays 0 if no k qualifies, leaving only the
                    // ending.
                    for (k in lastIndex downTo  1) {
                        if (this.measureTextWidth(
                                padStr.subSequence(k - 1, lastIndex).toString()
                            ) > appendLength
                        ) {
                            contentLength = k
                            break
                        }
                    }

                    val lineWidth =
                        paint.measureText(padStr.subSequence(lineStart, lineEnd).toString())
                    // 控件宽 - padding - 最后一截长 < 省略号长
                    if (fixedWidth - paddingLeft - paddingRight - lineWidth < appendLength) {
                        padStr = padStr.subSequence(0, contentLength) as Spanned
                    }
                }

                // Add ending
                text = TextUtils.concat(padStr, endingSpan) as Spanned
                this.lastHeight = height
            }

            // Skips setText when the text is unchanged, so a draw does not cause another text
            // change.
            if (text != this.getText()) {
                // Keeps the shortened text from overwriting fullText and from setting
                // needsRelayout again.
                ignoreTextChange = true
                try {
                    this.setText(text)
                } finally {
                    ignoreTextChange = false
                }
            }

            // Cleared after the text is set, because setText under ignoreTextChange leaves it
            // alone.
            this.needsRelayout = false
            // Listeners run only when the state differs from the one last reported.
            if (ellipsized != this.ellipsized) {
                this.ellipsized = ellipsized
                for (listener in listeners) {
                    listener.onEllipsizeChanged(ellipsized)
                }
            }

        }
    }

    /**
     * Wraps at the current content width, with the view's line spacing and no extra font padding.
     */
    private fun createLayout(text: Spanned): Layout = StaticLayout(
        text, paint, width - paddingLeft - paddingRight,
        Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false
    )
}

/*
 * Shows text cut down to a line budget with an ending string appended, doing the work lazily at
 * draw time. setText keeps the untruncated spans in originalText and marks the view dirty, and
 * setMaxLines, size changes and padding changes also mark it dirty. onDraw then runs
 * applyEllipsis, which lays out the original with StaticLayout, cuts at the end of the last
 * allowed line, trims further if the ending would not fit, and writes the result back with
 * updatingText set so originalText survives. Listeners hear only about flips of the truncated
 * state.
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
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.TextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.textWidth as measureTextWidth
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.utils.screenWidth as getScreenWidth

class EllipsizingTextView2 : ClickTextView2 {

    /**
     * Foreground span that also keeps the ThemeColor it was resolved from; setEndTextColor applies
     * it to the ending.
     */
    class ThemeColorSpan(val themeColor: ThemeColor?, textColor: Int) : ForegroundColorSpan(textColor)

    interface EllipsizeListener {
        fun onEllipsizeChanged(ellipsized: Boolean)
    }

    /**
     * Notified from applyEllipsis only when the truncated state differs from the last run.
     */
    private val listeners = ArrayList<EllipsizeListener>()
    private var originalText: Spanned? = null
    private var ellipsized = false
    private var dirty = false
    private var lineLimit = 0
    private var lineSpacingMult = 1.0f
    private var lineSpacingAdd = 0.0f
    private var updatingText = false
    /**
     * Appended after the cut text; defaults to "..." and is replaced whenever endingText is set.
     */
    private var ellipsisText = SpannableStringBuilder("...")

    var fixHeight = false
    /**
     * Width used by the last-line fit check in applyEllipsis: screen width minus 40dp unless
     * setFixedWidth overrides it.
     */
    private var fixedWidth = MyApp.instance.getScreenWidth() - MyApp.instance.dp2px(40f)
    private var lastHeight = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(attrs)
    }

    var endingText: String = ""
        set(value) {
            // Replaces the builder with an unstyled one, so setEndTextColor has to be called after
            // this for the color to show.
            ellipsisText = SpannableStringBuilder(value)
        }

    /**
     * Ignores requests so TextView's own ellipsizing stays off; truncation happens only in
     * applyEllipsis.
     */
    override fun setEllipsize(where: TextUtils.TruncateAt) {
    }

    private fun getFullyVisibleLinesCount(): Int {
        val layout = buildLayout(SpannedString(""))
        // One line's height comes from laying out an empty string; e.g. height 200, padding 10+10,
        // line bottom 45 gives 180/45 = 4, and a partial line is dropped by integer division.
        return (height - paddingTop - paddingBottom) / layout.getLineBottom(0)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        // Clears TextView's ellipsizing through super, since this class's override ignores the
        // call.
        super.setEllipsize(null)
        // LimitLines
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.maxLines))
        // A missing maxLines gives Int.MAX_VALUE, which hasUnlimitedLines treats as "fit to
        // height".
        val lineLimit = a.getInt(0, Int.MAX_VALUE)
        setMaxLines(lineLimit)
        val endingAttrs = context.obtainStyledAttributes(attrs, R.styleable.EllipsizingTextView)
        // The ending is applied only when the styleable's first attribute is present.
        endingAttrs.getString(0)?.let {
            endingText = it
        }
        endingAttrs.recycle()
        a.recycle()
    }

    override fun setLineSpacing(add: Float, mult: Float) {
        lineSpacingAdd = add
        lineSpacingMult = mult
        super.setLineSpacing(add, mult)
    }

    override fun setMaxLines(lineLimit: Int) {
        super.setMaxLines(lineLimit)
        // Marks dirty so the next onDraw re-truncates with the new limit; getMaxLines returns this
        // stored value.
        this.lineLimit = lineLimit
        dirty = true
    }

    override fun getMaxLines(): Int {
        return lineLimit
    }

    private fun getLinesCount(): Int {
        return if (hasUnlimitedLines()) {
            // Before the view has height the count is 0 or less, so at least one line is kept.
            getFullyVisibleLinesCount().takeIf { it > 0 } ?: 1
        } else {
            lineLimit
        }
    }

    fun hasUnlimitedLines(): Boolean {
        return lineLimit == Int.MAX_VALUE
    }

    fun setEndTextColor(prefer: ThemeColor?) {
        // The span starts at index 3, so only endings longer than three characters get colored;
        // e.g. a 7-character ending colors indices 3 to 7.
        if (ellipsisText.length > 3) {
            ellipsisText.setSpan(
                    ThemeColorSpan(prefer, prefer?.color() ?: color(R.color.colorAccent)),
                    3,
                    ellipsisText.length,
                    0
            )
        }
    }

    override fun setText(text: CharSequence, type: TextView.BufferType) {
        // While applyEllipsis writes the truncated text, originalText is left untouched; plain
        // CharSequences are wrapped in SpannedString.
        if (!updatingText) {
            originalText = text as? Spanned ?: SpannedString(text)
            dirty = true
        }
        super.setText(text, type)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the height-derived line count depends on size and padding, so a fixed maxLines
        // needs no rerun.
        if (hasUnlimitedLines())
            dirty = true
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        if (hasUnlimitedLines())
            dirty = true
    }

    override fun onDraw(canvas: Canvas) {
        if (dirty) {
            applyEllipsis()
        }
        super.onDraw(canvas)
    }

    fun setFixedWidth(fixedWidth: Int) {
        this.fixedWidth = fixedWidth
    }

    private fun applyEllipsis() {
        originalText?.let { original ->
            if (original.isBlank()) {
                // Returns before clearing dirty, so a blank text is rechecked on every draw.
                return
            }
            //获取当前文本的layout
            val layout = buildLayout(original)
            val formattedText: Spanned
            var result: Boolean
            val lineCount = layout.lineCount
            val linesCount = getLinesCount()
            // Truncates only when the budget is at least one line and the full layout has more
            // lines than that.
            if (1 <= linesCount && linesCount < lineCount) {
                result = true
                // Offset in original just past the last allowed line.
                val lineEnd = layout.getLineEnd(linesCount - 1) //获取未压缩的最后一行末尾在整段文本的位置
                var visible = original.subSequence(0, lineEnd) as Spanned //截取可能能展示的从头到footer开始前的字符串
                // A trailing newline is dropped so the ending stays on the last line instead of
                // starting a new one.
                if (visible.endsWith("\n")) {
                    visible = visible.subSequence(0, lineEnd - 1) as Spanned
                }
                // Trims only if the cut text plus ending would wrap past the budget.
                if (buildLayout(TextUtils.concat(visible, ellipsisText) as Spanned).lineCount > linesCount) {
                    val ellipsisString = ellipsisText.toString()
                    val ellipsiseTextWidth = this.measureTextWidth(ellipsisString)
                    // 从末尾向前找，直到截掉的部分比结尾文字宽
                    val last = visible.length - 1
                    var end = 0
                    // Scans back from the end; end becomes the first i where original from i-1 to
                    // last measures wider than the ending, and stays 0 if none does.
                    for (i in last downTo 1) {
                        val subVisibleText = original.subSequence(i - 1, last).toString()
                        val visibleTextWidth = this.measureTextWidth(subVisibleText)
                        if (visibleTextWidth > ellipsiseTextWidth) {
                            end = i
                            break
                        }
                    }

                    val lastLineWidth = paint.measureText(original.subSequence(layout.getLineStart(linesCount - 1), visible.length).toString())
                    if (fixedWidth - paddingLeft - paddingRight - lastLineWidth < ellipsiseTextWidth) {
                        visible = visible.subSequence(0, end) as Spanned
                    }
                }
                formattedText = TextUtils.concat(visible, ellipsisText) as Spanned
                lastHeight = height
            } else {
                result = false
                formattedText = original
            }
            // Skips the write when nothing changed; the finally resets updatingText even if
            // setText throws.
            if (formattedText != text) {
                updatingText = true
                try {
                    this.text = formattedText
                } finally {
                    updatingText = false
                }
            }
            dirty = false
            if (result != ellipsized) {
                ellipsized = result
                listeners.forEach {
                    it.onEllipsizeChanged(result)
                }
            }
        }
    }

    /**
     * Wraps at the view's current width minus horizontal padding, so results depend on the view
     * having been laid out.
     */
    private fun buildLayout(text: Spanned) = StaticLayout(text, paint, width - (paddingLeft + paddingRight),
            Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false)
}

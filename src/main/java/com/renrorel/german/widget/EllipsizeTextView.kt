/*
 * Keeps a copy of the text it was given. On each measure it lays out that full text, and when it
 * overflows maxLines or the content height, it shortens it to the last visible line and appends an
 * ellipsis plus the last ellipsizeCount characters of the original. setText records every text as
 * the original unless recordText is off, which ellipsize turns off while it writes the shortened
 * text, so the next measure starts again from the full text. Trimming from the end goes by code
 * points and never splits a CharacterStyle span, with the Range helper giving the span bounds.
 */
package com.renrorel.german.widget

import android.content.Context
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.CharacterStyle
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import kotlin.math.max

class EllipsizeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    // 原文
    private var originalText: CharSequence? = null

    // 记录maxLine数
    private var maxLines: Int = 0

    //  是否精确控制控件宽度
    private var exactWidth: Boolean = false

    // 是否要记录
    private var recordText: Boolean = true

    // 后n个不截
    private var ellipsizeCount: Int = 0

    private var ellipsizeText: CharSequence

    init {
        // Attribute index 0 is the count of trailing characters kept after the ellipsis; index 1
        // is the ellipsis text, which defaults to a single ellipsis character.
        val array = context.obtainStyledAttributes(attrs, R.styleable.EllipsizeTextView)
        ellipsizeCount = array.getInt(0, 0)
        ellipsizeText = array.getText(1) ?: "…"
        array.recycle()
        // Property initializers run after the superclass constructor, so text set during that
        // constructor is not kept by the override; it is copied here.
        originalText = text
    }

    // 行数变化时才调用父类并记录
    override fun setMaxLines(maxLines: Int) {
        // Unchanged values skip the superclass call; 0, the starting value, means no line limit
        // for exceedsMaxLines.
        if (this.maxLines != maxLines) {
            super.setMaxLines(maxLines)
            this.maxLines = maxLines
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Restores the full text first so each pass measures the original, not a previous cut.
        setText(originalText)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        try {
            // Stored for setText, which uses it to ask for a new layout.
            exactWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
            layout?.also {
                // 超出行数或者高度
                if (exceedsMaxLines(it) || exceedsHeight(it)) {
                    ellipsize(it)
                }
            }
        } catch (e: Exception) {
            // Any failure, such as ellipsizeCount larger than the text, is only printed, and the
            // text stays as last set.
            e.printStackTrace()
        }
    }

    override fun setText(text: CharSequence, type: BufferType) {
        if (recordText) {
            originalText = text
        }
        super.setText(text, type)
        // With an exact width, a new text is pushed through a fresh measure so that it is
        // ellipsized as well.
        if (exactWidth) {
            requestLayout()
        }
    }

    // 当前行数是否超过maxline
    private fun exceedsMaxLines(layout: Layout): Boolean {
        return layout.lineCount > maxLines && maxLines > 0
    }

    // 当前高度是否超过MaxHeight
    private fun exceedsHeight(layout: Layout): Boolean {
        // Compares the full layout with the space between the top and bottom paddings of the
        // measured view.
        return layout.height > measuredHeight - paddingBottom - paddingTop
    }

    private fun ellipsize(layout: Layout) {
        val text = originalText!!
        // The last ellipsizeCount characters, always shown after the ellipsis; the count must not
        // exceed the text length.
        val readyText = text.subSequence(text.length - ellipsizeCount, text.length)

        val sourceWidth: Int = layout.width - paddingLeft - paddingRight
        // max keeps the index at 0 or above when not even the first line fits.
        val lastLineIndex = max(1, visibleLineCount(layout)) - 1
        // 截到这可见行最后一行的宽度
        val lastLineWidth: Int = layout.getLineWidth(lastLineIndex).toInt()
        // 可见的最后一行的结束位置
        val lastLineEndIndex = layout.getLineEnd(lastLineIndex)

        // 尾巴文字 ...   +   长度
        val readyWidth: Int =
            (Layout.getDesiredWidth(ellipsizeText, paint) + Layout.getDesiredWidth(
                readyText, paint
            )).toInt() + 1

        // 后面调用setText和append 所以在执行之前需要关闭留存原文功能
        recordText = false

        if (lastLineWidth + readyWidth > sourceWidth) {
            var index = findFitIndex(
                lastLineWidth + readyWidth - sourceWidth,
                text.subSequence(0, lastLineEndIndex)
            )
            // 超出控件宽度 从行尾回退到能放下尾巴文字的位置 span不拆开
            setText(
                text.subSequence(
                    0,
                    (lastLineEndIndex - index)
                )
            )
            append(ellipsizeText)
            append(readyText)
        } else {
            setText(text.subSequence(0, lastLineEndIndex))
            append(ellipsizeText)
            append(readyText)
        }
        // Re-enabled so texts set from outside are recorded again.
        recordText = true
    }


    // 可见部分的行数
    private fun visibleLineCount(layout: Layout): Int {
        // 真实绘制高度
        val height: Int = measuredHeight - paddingTop - paddingBottom
        val count: Int = layout.lineCount
        var i = 0
        // Lines are scanned from the top; the first whose bottom lies below the content height
        // ends the count.
        while (i < count) {
            // 该行已超出可见高度 前面的行都可见
            if (height < layout.getLineBottom(i)) {
                return i
            }
            i++
        }
        return layout.lineCount
    }


    /**
     * Returns how many chars to drop from the end of str so that the dropped suffix is at least
     * width pixels wide.
     */
    private fun findFitIndex(width: Int, str: CharSequence): Int {
        if (TextUtils.isEmpty(str)) {
            return 0
        }
        var curWidth = 0
        val ranges = collectSpanRanges(str)
        val strStr: String = str.toString()
        val length: Int = str.length
        // Counts code points so a step back never lands inside a surrogate pair.
        var index: Int = strStr.codePointCount(0, length)
        while (index > 0 && width > curWidth) {
            index--
            var pos: Int = strStr.offsetByCodePoints(0, index)

            val range = findContainingRange(ranges, pos)
            // A position inside a span jumps to the span's start, so the whole span is dropped
            // rather than cut.
            if (range != null) {
                pos = range.lower
                index = strStr.codePointCount(0, pos)
            }
            curWidth = Layout.getDesiredWidth(str.subSequence(pos, str.length), paint).toInt()
        }
        // Converts the code point index back to a char offset, then to the length of the removed
        // suffix.
        return str.length - strStr.offsetByCodePoints(0, index)
    }

    private fun findContainingRange(
        spanRanges: List<Range<Int>>?, pos: Int
    ): Range<Int>? {
        // The first containing range in list order wins; overlapping spans are not merged.
        if (spanRanges != null && !spanRanges.isEmpty()) {
            for (range in spanRanges) {
                if (range.contains(pos)) {
                    return range
                }
            }
            return null
        } else {
            return null
        }
    }

    // 收集所有span范围
    private fun collectSpanRanges(str: CharSequence): List<Range<Int>> {

        // Wraps str to query its spans; CharacterStyle covers colour, style and similar
        // character-level spans.
        val spanStr = SpannableStringBuilder.valueOf(str)

        val spans: Array<CharacterStyle>? =
            spanStr.getSpans(0, spanStr.length, CharacterStyle::class.java)

        if (!spans.isNullOrEmpty()) {
            val ranges = mutableListOf<Range<Int>>()
            for (span in spans) {
                val start: Int = spanStr.getSpanStart(span)
                val end: Int = spanStr.getSpanEnd(span)
                ranges.add(Range(start, end))
            }

            return ranges
        }
        return mutableListOf()
    }

    /**
     * Takes effect at the next measure; no layout is requested here.
     */
    fun setEllipsizeText(ellipsizeText: CharSequence, count: Int) {
        this.ellipsizeText = ellipsizeText
        this.ellipsizeCount = count
    }

    class Range<T : Comparable<T>>(lower: T, upper: T) {

        val lower: T
        private val upper: T

        init {
            if (lower > upper) {
                throw IllegalArgumentException("lower must be less than or equal to upper")
            }
            this.lower = lower
            this.upper = upper
        }

        // 是否包含pos
        fun contains(value: T): Boolean {
            // Half-open: upper itself lies outside, matching span end offsets.
            return value >= this.lower && value < upper
        }
    }

    companion object

}

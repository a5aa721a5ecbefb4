/*
 * Shows a highlighted text and, on the first measure pass that has a source, cuts it to the
 * measured width around one ForegroundColorSpan, using an ellipsis string from resources. The
 * source setter puts the full spannable into the view. onMeasure then compares its width with the
 * width from the measure spec and picks one of three cuts: keep the head and end with an ellipsis,
 * keep the tail and start with one, or keep a window around the span with ellipses on both sides.
 * The pendingMeasure flag is never set again, so later width changes leave the cut text as it is.
 */
package com.renrorel.german.widget

import android.content.Context
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.Log
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.HighlightedText

// 以第一个高亮span为中心 控件放不下时用省略号截断
class EMSpanEllipsizeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : EmojiAppCompatTextView(context, attrs, defStyleAttr) {

    /** The highlighted text shown; it is cut around its first highlight when it doesn't fit. */
    var source: HighlightedText? = null
        set(value) {
            field = value
            text = value?.spannable
        }
    private val tag = "EMSpanEllipsizeTextView"
    private val ellipsizeText = string(context, R.string.ellipsize)
    private var pendingMeasure: Boolean = true
    /**
     * Measured once at construction with the paint as it is then; every later fit check adds this
     * fixed width.
     */
    private val ellipsisWidth: Float = Layout.getDesiredWidth(ellipsizeText, paint)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!pendingMeasure) {
            return
        }
        val widthSize: Int = MeasureSpec.getSize(widthMeasureSpec)

        Log.d(tag, "$text onMeasure $widthSize")

        source?.also {
            // Cleared before the early returns below, so text that already fits or has no
            // highlight is not examined again either.
            pendingMeasure = false
            val desiredWidth = Layout.getDesiredWidth(it.spannable, paint)
            if (widthSize >= desiredWidth) {
                Log.d(tag, "$text $widthSize  $desiredWidth 控件长度大于文字长度无需处理直接显示")
                return
            }
            val spans: Array<ForegroundColorSpan> =
                it.spannable.getSpans(0, it.spannable.length, ForegroundColorSpan::class.java)
            if (spans.isEmpty()) {
                Log.d(tag, "$text 无关键字无需处理直接显示")
                return
            }
            // The cut centres on whichever span getSpans returns first; any other highlights may
            // be cut away.
            val highLightSpan = spans[0]
            var start: Int = it.spannable.getSpanStart(highLightSpan)
            var end: Int = it.spannable.getSpanEnd(highLightSpan)
            val endWidth = Layout.getDesiredWidth(it.spannable.subSequence(0, end), paint)
            val startWidth = Layout.getDesiredWidth(
                it.spannable.subSequence(start, it.spannable.length), paint
            )
            // 开头到第一个span结尾 + ...的宽度不超过控件宽度 前端处理
            if (widthSize >= endWidth + ellipsisWidth) {
                // end grows one char at a time while the head plus ellipsis still fits; the loop
                // exits one step past the last fitting length, hence the end - 1 below.
                do {
                    end++
                } while (Layout.getDesiredWidth(
                        it.spannable.subSequence(0, end), paint
                    ) + ellipsisWidth < widthSize && end < it.spannable.length
                )
                setText(
                    SpannableStringBuilder(
                        it.spannable.subSequence(
                            0, end - 1
                        )
                    ).append(ellipsizeText)
                )
                Log.d(
                    tag, "$text $widthSize  $ellipsisWidth ${it.spannable} 控件长度大于第一个span+…的宽度"
                )

                // 第一个span到结尾 + ...的宽度不超过控件宽度 后端处理
            } else if (widthSize >= ellipsisWidth + startWidth) {
                // Mirror of the head case: start moves left while the tail plus a leading ellipsis
                // fits, stopping at 0; start + 1 undoes the step that failed.
                do {
                    start--
                } while (Layout.getDesiredWidth(
                        it.spannable.subSequence(
                            start, it.spannable.length
                        ), paint
                    ) + ellipsisWidth < widthSize && start > 0
                )
                Log.d(tag, "$text $widthSize $startWidth $ellipsisWidth 取后端文字")
                setText(
                    SpannableStringBuilder(
                        it.spannable.subSequence(
                            start + 1, it.spannable.length
                        )
                    ).insert(0, ellipsizeText)
                )
                // 中间
            } else {
                // 从中间拿的时候 把span的长度 加上 ...左侧 ...右侧的宽度
                while (Layout.getDesiredWidth(
                        it.spannable.subSequence(start, end), paint
                    ) + 2 * ellipsisWidth < widthSize && start - 1 >= 0 && end + 1 < it.spannable.length
                ) {
                    // Both edges move one char per step, so the window stays centred on the span;
                    // start can reach 0 while end stops at length - 1.
                    start--
                    end++
                }
                val charSequence = SpannableStringBuilder(
                    it.spannable.subSequence(
                        start, end
                    )
                )
                Log.d(tag, "$text 中间")
                // Ellipses go on both sides because text is dropped at both ends.
                setText(charSequence.append(ellipsizeText).insert(0, ellipsizeText))
            }
        }
    }


}

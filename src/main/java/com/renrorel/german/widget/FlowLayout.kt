/*
 * Arranges children left to right and starts a new row when the next child, margins included,
 * would overflow the width inside the padding. onMeasure sums the row heights and takes the widest
 * row to size itself unless a spec is EXACTLY. onLayout repeats the wrapping against the actual
 * width, records each row's views, width and height in rows, rowWidths and rowHeights, and then
 * places the rows from the top down. Both passes skip GONE children and cast every child's params
 * to MarginLayoutParams, which the generateLayoutParams overrides supply.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

class FlowLayout : ViewGroup {
    private val TAG = "FlowLayout"
    private val ALIGN_START = -1
    private val ALIGN_CENTER = 0
    private val ALIGN_END = 1

    /**
     * Nothing here reassigns this, so rows start at the left padding.
     */
    private var alignment = ALIGN_START
    private var rows: MutableList<MutableList<View>> = ArrayList()
    private var rowHeights: MutableList<Int> = ArrayList()
    private var rowWidths: MutableList<Int> = ArrayList()
    private var currentRow: MutableList<View> = ArrayList()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This is a var because non-EXACTLY modes replace it with the content width at the end.
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var height = 0
        var width = 0

        var lineHeight = 0
        var lineWidth = 0

        val cCount = childCount

        for (i in 0 until cCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) {
                // A GONE last child must still close the open row, or the final row's height would
                // be lost.
                if (i == cCount - 1) {
                    width = max(lineWidth, width)
                    height += lineHeight
                }
                continue
            }

            measureChild(child, widthMeasureSpec, heightMeasureSpec)

            val lp = child.layoutParams as MarginLayoutParams

            var childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            var childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin

            // When the child does not fit, the finished row is banked and childWidth/childHeight
            // become the new row's starting totals; otherwise they grow into the running row
            // totals.
            if (lineWidth + childWidth > widthSize - paddingLeft - paddingRight) {
                width = max(width, lineWidth)
                height += lineHeight // 换行
            } else {
                childWidth += lineWidth
                childHeight = max(lineHeight, childHeight) // 同行
            }

            // The last row is never closed by a wrap, so it is added here. Example: inner width
            // 100 with children 60 and 50 wide: the second wraps, width ends at 60 and height is
            // the sum of both rows.
            if (i == cCount - 1) {
                width = max(childWidth, width)
                height += childHeight
                lineHeight = childHeight
                lineWidth = childWidth
            } else {
                lineHeight = childHeight
                lineWidth = childWidth
            }
        }

        // Under AT_MOST or UNSPECIFIED the view takes its widest row plus padding; if the spec
        // size is 0, every child fails the fit check and gets its own row.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = width + paddingLeft + paddingRight
        }

        val heightSize2 = if (heightMode == MeasureSpec.EXACTLY) heightSize else height + paddingTop + paddingBottom

        setMeasuredDimension(widthSize, heightSize2)
    }

    protected override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Rows are rebuilt on every pass from the current measured sizes, so the previous layout's
        // grouping does not carry over.
        rows.clear()
        rowHeights.clear()
        rowWidths.clear()
        currentRow.clear()

        val width = getWidth()

        val cCount = childCount

        var lineHeight = 0
        var lineWidth = 0

        for (i in 0 until cCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) {
                continue
            }

            val lp = child.layoutParams as MarginLayoutParams

            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight

            // This checks against getWidth() rather than the measure spec; if the first child
            // alone is too wide, an empty zero-height row is recorded before it.
            if (lineWidth + childWidth + lp.leftMargin + lp.rightMargin > width - paddingLeft - paddingRight) {
                rowHeights.add(lineHeight)
                rows.add(currentRow)
                rowWidths.add(lineWidth)

                lineHeight = childHeight + lp.topMargin + lp.bottomMargin
                lineWidth = 0
                currentRow = ArrayList()
            }

            lineWidth += childWidth + lp.leftMargin + lp.rightMargin
            lineHeight = max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin)
            currentRow.add(child)
        }

        // 添加最后一行
        rowHeights.add(lineHeight)
        rowWidths.add(lineWidth)
        rows.add(currentRow)

        var left = getPaddingLeft()
        var top = getPaddingTop()

        val rowCount = rows.size

        for (i in 0 until rowCount) {
            currentRow = rows.get(i)
            lineHeight = rowHeights.get(i)
            lineWidth = rowWidths.get(i)

            when (alignment) {
                ALIGN_START -> left = getPaddingLeft()
                // Example: width 300 and a row 200 wide put the first child's left edge at 50 plus
                // the left padding.
                ALIGN_CENTER -> left = (width - lineWidth) / 2 + getPaddingLeft()
                ALIGN_END -> {
                    left = width - (lineWidth + getPaddingLeft()) - getPaddingRight()
                    // Reverses the stored row in place so children are placed last to first; rows
                    // are rebuilt each pass, so the reversal does not accumulate.
                    currentRow.reverse()
                }
            }

            for (index in currentRow.indices) {
                val child = currentRow.get(index)

                if (child.visibility == GONE) {
                    continue
                }

                val lp = child.layoutParams as MarginLayoutParams

                val lc = left + lp.leftMargin
                val tc = top + lp.topMargin
                val rc = lc + child.measuredWidth
                val bc = tc + child.measuredHeight

                child.layout(lc, tc, rc, bc)

                // Advances by the child's width plus both margins, the same amount counted when
                // the rows were built.
                left += child.measuredWidth + lp.leftMargin + lp.rightMargin
            }

            // Rows stack with no gap; each one advances by its tallest child plus that child's
            // vertical margins.
            top += lineHeight
        }
    }

    /**
     * Children inflated from XML get MarginLayoutParams, which the casts in onMeasure and onLayout
     * require.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(getContext(), attrs)
    }

    protected override fun generateDefaultLayoutParams(): LayoutParams? {
        return MarginLayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Keeps the width and height of the given params; the margins start at zero.
     */
    protected override fun generateLayoutParams(p: LayoutParams): LayoutParams? {
        return MarginLayoutParams(p)
    }
}

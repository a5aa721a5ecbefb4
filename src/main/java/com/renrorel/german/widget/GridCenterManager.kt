/*
 * Lays out RecyclerView items in a fixed-column grid where each item gets one column's width, and
 * a short last row is shifted so its items sit centered. onMeasure measures every adapter item to
 * size the list to its full content height and stores the width in viewWidth, which fillRows later
 * divides into columns, so a measure pass with items must come before layout. onLayoutChildren
 * scraps all children and calls fillRows, which places rows top-down, each row's height being its
 * tallest item plus dimen_20. Rows follow the adapter position modulo spanCount, and each placed
 * item's rectangle is kept in itemRects.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Rect
import android.util.SparseArray
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renrorel.german.R
import com.renrorel.german.extension.dimen as getDimenPixelSize

import kotlin.math.max

class GridCenterManager(private val context: Context, private  val spanCount: Int) :
    RecyclerView.LayoutManager() {
    /**
     * firstVisibleRow times spanCount is where fillRows starts when no children are attached; both
     * counters are reset in onLayoutChildren and shifted by fillRows when it recycles rows for a
     * nonzero offset.
     */
    private var firstVisibleRow = 0
    private var lastVisibleRow = 0
    private var viewWidth = 0
    /**
     * Rectangle of each placed item keyed by adapter position, overwritten on every layout pass.
     */
    private val itemRects = SparseArray<Rect>()

    fun getSpanCount(): Int {
        return spanCount
    }

    /**
     * Children without their own params get wrap-content RecyclerView.LayoutParams, which the
     * casts in getTotalWidth and getTotalHeight depend on.
     */
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int,
    ) {
        super.onMeasure(recycler, state, widthSpec, heightSpec)
        // 自适应高度
        if (itemCount > 0 && !state.isPreLayout) {
            // viewWidth is refreshed only here, and only when there are items outside pre-layout;
            // fillRows and measureItem both read it.
            viewWidth = MeasureSpec.getSize(widthSpec)
            var totalHeight = 0
            var rowHeight = 0
            var viewHeight = MeasureSpec.getSize(heightSpec)
            val heightMode = MeasureSpec.getMode(heightSpec)
            val count = itemCount
            for (index in 0 until count) {
                val view = recycler.getViewForPosition(index)
                // coordinate is the 1-based column, e.g. with spanCount 3 index 4 gives 2; a row
                // ends at column spanCount or at the last item.
                val coordinate = index % spanCount + 1
                if(view.layoutParams is RecyclerView.LayoutParams) {
                    // Passing offsetX as (spanCount - 1) column widths gives the child exactly one
                    // column: width 900 and spanCount 3 give offsetX 600, leaving 300 minus
                    // paddings and margins.
                    measureItem(view, viewWidth / spanCount * (spanCount - 1), 0)
                    rowHeight = Math.max(rowHeight, getTotalHeight(view))
                    if (coordinate == spanCount || index == itemCount - 1) {
                        totalHeight += rowHeight + getDimenPixelSize(context!!, R.dimen.dimen_20)
                        rowHeight = 0
                    }
                }
            }
            val width = viewWidth
            when (heightMode) {
                // For wrap or unspecified heights the result is the sum of the row heights plus
                // one dimen_20 per row and the top padding. EXACTLY keeps the given size.
                MeasureSpec.UNSPECIFIED, MeasureSpec.AT_MOST -> viewHeight =
                    totalHeight + paddingTop

                MeasureSpec.EXACTLY -> {}
                else -> viewHeight = 0
            }
            setMeasuredDimension(width, viewHeight)
        }
    }

    override fun onLayoutChildren(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
    ) {
        super.onLayoutChildren(recycler, state)
        if (itemCount == 0) {
            return
        }
        // Nothing is filled in a pre-layout pass that has no attached children yet.
        if (childCount == 0 && state.isPreLayout) {
            return
        }
        // With all children scrapped, childCount is 0 in fillRows, so placement restarts at
        // firstVisibleRow * spanCount, which is 0 after the reset below.
        detachAndScrapAttachedViews(recycler)

        firstVisibleRow = 0

        lastVisibleRow = itemCount

        layoutItems(recycler, state)
    }

    private fun layoutItems(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // An offset of 0 means neither recycling branch in fillRows runs, so this is a plain
        // top-down fill of all items.
        fillRows(recycler, state, 0)
    }

    private fun removeRow(recycler: RecyclerView.Recycler, index: Int) {
        for (i in index downTo index - spanCount) {
            val childView = getChildAt(i)
            removeAndRecycleView(childView!!, recycler)
        }
    }

    private fun fillRows(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        offsetY: Int,
    ): Int {
        var topOffset = paddingTop
        var leftOffset = paddingLeft
        var maxHeightItem = 0
        if (childCount > 0) {
            // Walks backward one row at a time from the last child, checking whether that row
            // would leave the padded area after shifting by offsetY.
            for (i in childCount - 1 downTo 0 step spanCount) {
                val childView = getChildAt(i)
                if (offsetY > 0) {
                    //如果是手指往上滑
                    if (getDecoratedBottom(childView!!) - offsetY < topOffset) {
                        //说明当前这一行已经移出屏幕了，将这一行的View回收
                        removeRow(recycler, i)
                        firstVisibleRow++
                    }
                } else if (offsetY < 0) {
                    if (getDecoratedTop(childView!!) - offsetY > height - paddingBottom) {
                        //说明当前这一行已经移出屏幕了，将这一行的View回收
                        removeRow(recycler, i)
                        lastVisibleRow--
                    }
                }
            }
        }
        // For a negative offset only recycling happens; no new items are added.
        if (offsetY < 0) {
            return offsetY
        }
        var startPosition = firstVisibleRow * spanCount
        val endPosition = itemCount - 1
        // When children remain, filling continues after the last child, starting from its top and
        // right edges.
        if (childCount > 0) {
            val lastChild = getChildAt(childCount - 1) // 获取最后一个可见view
            startPosition = getPosition(lastChild!!) + 1
            topOffset = getDecoratedTop(lastChild)
            leftOffset = getDecoratedRight(lastChild)
            maxHeightItem = max(0, getTotalHeight(lastChild))
        }

        if (startPosition > endPosition) {
            return offsetY
        }
        /**
         * 这个循环从缓存或者适配器中取View并摆放，
         * 而回收的View是在前面一个判断中就完成了
         */
        for (i in startPosition..endPosition) {
            //放置View
            val view = recycler.getViewForPosition(i)
            addView(view)

            val coordinate = i % spanCount + 1
            getDimenPixelSize(context!!, R.dimen.dimen_20)
            if(view.layoutParams is RecyclerView.LayoutParams) {
                measureItem(view, viewWidth / spanCount * (spanCount - 1), 0)
            }


            // Column 1 starts a new row: the top moves down by the previous row's tallest item
            // plus dimen_20, which is 0 for the first row, so that row starts at paddingTop.
            if (coordinate == 1) {
                topOffset += maxHeightItem
                val gapPosition = endPosition - i
                // gapPosition counts the items after i, so fewer than spanCount left means this is
                // the last row. Example: width 900, spanCount 3, 5 items, no padding or margins;
                // row two starts at i 3 with gapPosition 1, so leftOffset = 300 * (3 - 1 - 1) / 2
                // = 150 and its two 300-wide items span 150 to 750. A full last row has
                // gapPosition spanCount - 1 and gets offset 0.
                if (gapPosition < spanCount) {
                    // 最后一行不满时居中
                    leftOffset = (viewWidth / spanCount * (spanCount - gapPosition - 1) / 2)
                } else {
                    leftOffset = 0
                }

                maxHeightItem = 0
            }
            layoutDecoratedWithMargins(
                view, leftOffset, topOffset, leftOffset + getTotalWidth(view),
                topOffset + getTotalHeight(view)
            ) //放置View

            val rect: Rect =
                Rect(
                    leftOffset,
                    topOffset,
                    leftOffset + getTotalWidth(view),
                    topOffset + getTotalHeight(view)
                )
            itemRects.put(i, rect) //保存Rect
            // The next item in the row starts at this item's right edge, margins included.
            leftOffset += getTotalWidth(view)

            // The stored row height already includes the dimen_20 gap, matching the per-row gap
            // that onMeasure adds.
            maxHeightItem = max(
                maxHeightItem,
                getTotalHeight(view) + getDimenPixelSize(context!!, R.dimen.dimen_20)
            ) // 记录这一行最大的item的高度
            if (i == endPosition) {
                break
            }
        }
        // offsetY is returned unchanged on every path.
        return offsetY
    }

    /**
     * Width is EXACTLY viewWidth minus offsetX, horizontal padding and the child's horizontal
     * margins; height is capped AT_MOST by lp.height.
     */
    private fun measureItem(view: View, offsetX: Int, offsetY: Int) {
        val lp = view.layoutParams as? RecyclerView.LayoutParams
        if (null != lp) {
            val totalWidth = getTotalWidth(view)
            val totalHeight = getTotalHeight(view)
            val widthSpec = MeasureSpec.makeMeasureSpec(
                viewWidth - offsetX - paddingLeft - paddingRight - lp.leftMargin - lp.rightMargin,
                MeasureSpec.EXACTLY
            )

            val heightSpec =
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.AT_MOST)
            view.measure(widthSpec, heightSpec)
        }
    }

    /**
     * Decorated measured width plus horizontal margins; the cast throws ClassCastException for any
     * other params type.
     */
    private fun getTotalWidth(view: View): Int {
        val lp = view.layoutParams as RecyclerView.LayoutParams
        return getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin
    }

    /**
     * Decorated measured height plus vertical margins, with the same cast requirement as
     * getTotalWidth.
     */
    private fun getTotalHeight(view: View): Int {
        val lp = view.layoutParams as RecyclerView.LayoutParams
        return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin
    }

}

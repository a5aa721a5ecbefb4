/*
 * A SnapHelper for a horizontal grid that fills column by column, so an item's column is position
 * / rows and its page is position / (rows x columns). Every callback starts from scrollState,
 * which reads the scrolled offset and the item width off the first laid-out child. findSnapView
 * picks a child on the nearest page, and calculateDistanceToFinalSnap scrolls to that page's
 * start. findTargetSnapPosition picks a page's first item after a fling.
 */
package com.renrorel.german.widget.childspace.snap

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Snaps a horizontal grid of child spaces page by page, a page being rows x columns items (the grid
 * fills column by column, rows items a column).
 */
class ChildSpaceSnapHelper : SnapHelper() {

    private var rows = 1
    private var columns = 1
    private var recyclerView: RecyclerView? = null

    private val pageSize: Int get() = rows * columns

    fun setRows(rows: Int): ChildSpaceSnapHelper {
        // Kept at least 1 so that dividing by rows or by pageSize never divides by zero.
        this.rows = maxOf(rows, 1)
        return this
    }

    fun setColumns(columns: Int): ChildSpaceSnapHelper {
        this.columns = maxOf(columns, 1)
        return this
    }

    /**
     * Attaching again to the same RecyclerView changes nothing.
     */
    fun attachTo(recyclerView: RecyclerView) {
        if (this.recyclerView === recyclerView) return
        this.recyclerView = recyclerView
        attachToRecyclerView(recyclerView)
    }

    /**
     * The scrolled distance from the grid's start, from the first laid-out item, and the item width.
     */
    private fun scrollState(layoutManager: RecyclerView.LayoutManager): Pair<Int, Int>? {
        val first = layoutManager.getChildAt(0) ?: return null
        val width = layoutManager.getDecoratedMeasuredWidth(first)
        if (width == 0) return null
        val column = layoutManager.getPosition(first) / rows
        // Example: rows 2, width 100, and the first child at position 6 with its left edge 30 px
        // left of the padding. That gives column 3 and offset 300 + 30 = 330.
        val offset = column * width - (layoutManager.getDecoratedLeft(first) - layoutManager.paddingLeft)
        return Pair(offset, width)
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        val state = scrollState(layoutManager) ?: return intArrayOf(0, 0)
        val page = layoutManager.getPosition(targetView) / pageSize
        // Page 1 with columns 3 and width 100 starts at 300, so from offset 330 this scrolls 30
        // back.
        return intArrayOf(page * columns * state.second - state.first, 0)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val state = scrollState(layoutManager) ?: return null
        val pageWidth = columns * state.second
        val nearestPage = (state.first + pageWidth / 2) / pageWidth
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            if (layoutManager.getPosition(child) / pageSize == nearestPage) return child
        }
        return null
    }

    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        val state = scrollState(layoutManager) ?: return RecyclerView.NO_POSITION
        val itemCount = layoutManager.itemCount
        if (itemCount == 0) return RecyclerView.NO_POSITION
        var page = state.first / (columns * state.second)
        // Integer division floors to the page on screen. A positive velocity moves one page on and
        // any other velocity stays put; the last item caps the result.
        if (velocityX > 0) page++
        return minOf(page * pageSize, itemCount - 1)
    }
}

/*
 * Draws one dot per page of an attached RecyclerView and highlights the page worked out from its
 * first visible child. setRecyclerView hooks a scroll listener, so every scroll recomputes
 * currentPage and redraws. setPageColumn sets how many columns make a page. Columns come from
 * dividing adapter positions and the item count by the GridLayoutManager's span count, so items
 * are taken to fill one column before the next.
 */
package com.renrorel.german.widget.childspace.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * One dot per page of a horizontal paged RecyclerView (pageColumn columns a page); the current page's
 * dot is drawn in the fill colour.
 */
class CirclePageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val radius = 3 * density
    private val spacing = 8 * density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val pagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private var recyclerView: RecyclerView? = null
    private var pageColumn = 1
    private var currentPage = 0

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            updateCurrentPage()
        }
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        // Unhooking the previous RecyclerView keeps an old list from still moving the dots.
        this.recyclerView?.removeOnScrollListener(scrollListener)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(scrollListener)
        updateCurrentPage()
        requestLayout()
    }

    fun setPageColumn(pageColumn: Int) {
        this.pageColumn = maxOf(pageColumn, 1)
        updateCurrentPage()
        requestLayout()
    }

    fun setFillColor(color: Int) {
        fillPaint.color = color
        invalidate()
    }

    private fun rows(): Int = (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount ?: 1

    private fun pageCount(): Int {
        val itemCount = recyclerView?.adapter?.itemCount ?: 0
        // Two ceiling divisions: 23 items in 2 rows fill 12 columns, which with pageColumn 5 makes
        // 3 pages. No adapter gives 0 pages.
        val columns = (itemCount + rows() - 1) / rows()
        return (columns + pageColumn - 1) / pageColumn
    }

    private fun updateCurrentPage() {
        val rv = recyclerView ?: return
        val first = rv.getChildAt(0)
        if (first != null && first.width > 0) {
            val column = rv.getChildAdapterPosition(first) / rows()
            // Scrolled distance from the list's start: the columns before the first child times
            // its width, plus how far that child has moved left past the padding.
            val offset = column * first.width - (first.left - rv.paddingLeft)
            val pageWidth = pageColumn * first.width
            // Rounded to the nearest page: with width 100 and pageColumn 4, an offset of 250 gives
            // (250 + 200) / 400 = 1.
            currentPage = (offset + pageWidth / 2) / pageWidth
        } else {
            currentPage = 0
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val count = pageCount()
        // Zero or one page draws nothing, though the view keeps its measured height.
        if (count <= 1) return
        val total = (count - 1) * spacing
        val startX = (width - total) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            canvas.drawCircle(startX + i * spacing, cy, radius, if (i == currentPage) fillPaint else pagePaint)
        }
    }
}

/*
 * Item decorations: one spreads a fixed gap across grid columns and between rows, and the other
 * puts 8 dp above each feed card after the first.
 */
package com.renrorel.german.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.extension.dp2px

/** Even gaps of [space] px between the cells of a grid with [spanCount] columns (no outer margin). */
class SpaceItemDecoration(private val space: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position keeps zero offsets.
        if (position < 0) return
        val column = position % spanCount
        // Example with space 30 and 3 columns: column 0 gets left 0 and right 20, column 1 gets
        // left 10 and right 10, and column 2 gets left 20 and right 0, so each inner gap totals
        // 30.
        outRect.left = column * space / spanCount
        outRect.right = space - (column + 1) * space / spanCount
        // The first row gets no top gap, which keeps the grid free of an outer margin.
        if (position >= spanCount) outRect.top = space
    }
}

/** The same grid gaps under the name the share and punch views use. */
typealias ItemSpaceDecoration = SpaceItemDecoration

/** The gap between the cards of a topic feed. */
class FeedItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0, and views with no adapter position, get no top gap.
        if (parent.getChildAdapterPosition(view) > 0) outRect.top = view.context.dp2px(8f)
    }
}

/*
 * Tracks the measured height of each list item that has been laid out, so the vertical scroll
 * offset and range can be worked out from those heights. onLayoutCompleted fills the cache from
 * the items on screen after each layout, and the two compute methods read it. An adapter swap or a
 * full item change empties the cache. Items that have never been laid out count as zero height, so
 * the range grows as more of the list is seen.
 */
package com.renrorel.german.widget

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.utils.logErrorDefaultTag

open class OffsetLinearLayoutManager protected constructor() :
    LinearLayoutManager(null) {
    // Measured item heights by adapter position, used to compute scroll offset and range
    private val heightCache: HashMap<Int, Int> = HashMap<Int, Int>()
    private var recyclerView: RecyclerView? = null

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onAdapterChanged(
        oldAdapter: RecyclerView.Adapter<*>?,
        newAdapter: RecyclerView.Adapter<*>?
    ) {
        super.onAdapterChanged(oldAdapter, newAdapter)
        // Cached heights are keyed by adapter position, so they no longer match once the adapter
        // changes.
        heightCache.clear()
    }

    override fun onItemsChanged(recyclerView: RecyclerView) {
        super.onItemsChanged(recyclerView)
        // Positions may now point at different items, so every cached height is dropped.
        heightCache.clear()
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        val firstVisiblePos = findFirstVisibleItemPosition()
        val lastVisiblePos = findLastVisibleItemPosition()
        // Only the positions on screen after this layout are measured and stored.
        for (i in firstVisiblePos..lastVisiblePos) {
            // A cached height of 0, or one that differs from the view's current height, is measured
            // again, since the view may not have been measured when it was first seen.
            var cache = heightCache.containsKey(i)
            if (cache) {
                val h = heightCache[i]
                if (h != 0 && h == findViewByPosition(i)?.getMeasuredHeight()) continue
            }
            val child: View? = findViewByPosition(i)
            val child_h = child?.getMeasuredHeight() ?: 0
            heightCache[i] = child_h
        }
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
        val firstVisibleIndex = findFirstVisibleItemPosition()
        val firstView = findViewByPosition(firstVisibleIndex)
        val firstTop = firstView?.y ?: 0f
        // The offset is the total height of all items above the first visible one, plus how far
        // that item's top sits above the list; e.g. cached heights 100 and 120 at positions 0 and
        // 1, with the first visible item at 2 and y = -30, give 30 + 220 = 250.
        var offset = 0 - firstTop.toInt()
        for (i in 0 until firstVisibleIndex) {
            offset += heightCache.get(i) ?: 0
        }
        return offset
    }

    override fun computeVerticalScrollRange(state: RecyclerView.State): Int {
        // Sums every cached height, whatever position it belongs to, so positions not yet cached
        // add nothing.
        var range = 0
        val values = heightCache.entries.map { it.value }
        for (value in values) {
            range += value
        }
        "range1 $range".logErrorDefaultTag()
        return range
    }
}

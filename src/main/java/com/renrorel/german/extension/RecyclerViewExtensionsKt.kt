/*
 * Sets up a RecyclerView as a grid of RecycleGridItem cells in one call: a GridLayoutManager with
 * spanCount columns, the given decoration, and a new MoreAdapter that draws each item with
 * GridItemCard and reports clicks to gridClick.
 */
package com.renrorel.german.extension

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.model.RecycleGridItem
import com.renrorel.german.widget.card.GridItemCard
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import com.werb.library.action.MoreClickListener

fun RecyclerView.initGridLayout(spanCount: Int, recycleGridItems: List<RecycleGridItem>, itemDecoration: RecyclerView.ItemDecoration, gridClick: MoreClickListener){
    layoutManager = GridLayoutManager(context, spanCount)
    // addItemDecoration adds rather than replaces, so calling this twice stacks decorations.
    addItemDecoration(itemDecoration)
    val adapter = MoreAdapter()
    adapter.register(RegisterItem(R.layout.item_common_recycle_grid, GridItemCard::class.java, gridClick))
    adapter.attachTo(this)
    adapter.loadData(recycleGridItems)
    setAdapter(adapter)
}

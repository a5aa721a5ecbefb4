package com.renrorel.german.extension

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.model.RecycleGridItem
import com.renrorel.german.widget.card.GridItemCard
import com.werb.library.a_2
import com.werb.library.d.e

/**
 * Replaces the layout manager and adapter, but each call adds another item decoration, so repeated
 * calls stack spacing.
 */
fun RecyclerView.initGridLayout(spanCount: Int, recycleGridItems: List<RecycleGridItem>, itemDecoration: RecyclerView.ItemDecoration, gridClick: com.werb.library.a.a_2){
    layoutManager = GridLayoutManager(context, spanCount)
    addItemDecoration(itemDecoration)
    val adapter = a_2()
    adapter.a(e(R.layout.item_common_recycle_grid, GridItemCard::class.java, gridClick))
    adapter.a(this)
    adapter.b(recycleGridItems)
    setAdapter(adapter)
}

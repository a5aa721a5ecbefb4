package com.renrorel.german.widget.diff

import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.hasCoupon
import com.renrorel.german.ui.mall.model.recommendText
import com.werb.library.d.g

/**
 * Goods match by goodsInfoId, and change detection compares the listed display fields.
 */
class GoodsDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    g(oldItem, newItem) {
    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        return when {
            oldItem is GoodsInfo && newItem is GoodsInfo -> oldItem.goodsInfoId == newItem.goodsInfoId
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        return when {
            // recommendText and hasCoupon come in as extension imports, so they are computed from
            // each item rather than stored. Editing them changes what counts as a change here.
            oldItem is GoodsInfo && newItem is GoodsInfo ->
                oldItem.goodsTitle == newItem.goodsTitle &&
                        oldItem.pictUrl == newItem.pictUrl &&
                        oldItem.recommendText == newItem.recommendText &&
                        oldItem.buyCountText == newItem.buyCountText &&
                        oldItem.zkFinalPrice == newItem.zkFinalPrice &&
                        oldItem.hasCoupon == newItem.hasCoupon
            else -> false
        }
    }
}

/*
 * Matches GoodsInfo entries by goodsInfoId and treats a matched pair as changed when any of six
 * displayed values differs, including two that are computed from the item.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.hasCoupon
import com.renrorel.german.ui.mall.model.reommendText as recommendText
import com.werb.library.link.XDiffCallback

class GoodsDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // Anything other than GoodsInfo never matches.
            oldItem is GoodsInfo && newItem is GoodsInfo -> oldItem.goodsInfoId == newItem.goodsInfoId
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // recommendText() and hasCoupon are extensions imported from the mall model, evaluated
            // afresh on each side at compare time, so a change in their inputs shows up even when
            // no compared stored field differs.
            oldItem is GoodsInfo && newItem is GoodsInfo ->
                oldItem.goodsTitle == newItem.goodsTitle &&
                        oldItem.pictUrl == newItem.pictUrl &&
                        oldItem.recommendText() == newItem.recommendText() &&
                        oldItem.buyCountText == newItem.buyCountText &&
                        oldItem.zkFinalPrice == newItem.zkFinalPrice &&
                        oldItem.hasCoupon == newItem.hasCoupon
            else -> false
        }
    }
}

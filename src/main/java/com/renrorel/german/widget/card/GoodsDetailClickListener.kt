/*
 * Opens the purchase flow for the first goods item shown on a feed card.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.AppNavigator
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.mall.model.GoodsList

/**
 * 商品 点击
 */
internal class GoodsDetailClickListener(
    val goodsList: GoodsList,
    private val holder: CoterieFeedViewHolder,
    val topic: Topic
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = holder.getView().context as AppBaseActivity
        // Assumes items is non-null with at least one entry and the view's context is an
        // AppBaseActivity; otherwise the click throws.
        AppNavigator.buyGoods(
            context, goodsList.items!![0]
        )
    }
}

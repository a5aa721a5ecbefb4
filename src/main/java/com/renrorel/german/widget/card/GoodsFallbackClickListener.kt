/*
 * Opens the detail page of the first goods item on a feed card, passing its goods id and its
 * identifier.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.AppNavigator
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.mall.model.GoodsList

/**
 * 商品详情 点击
 */
internal class GoodsFallbackClickListener(
    val goodsList: GoodsList,
    val holder: CoterieFeedViewHolder,
    val topic: Topic
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = holder.getView().context as AppBaseActivity
        // Nothing opens when the first item has no goodsInfoId; a null identifier is sent as an
        // empty string.
        goodsList.items!![0].goodsInfoId?.let {
            AppNavigator
                .openGoodsDetail(
                    context, it,
                    goodsList.items!![0].identifier.orEmpty()
                )
        }
    }
}

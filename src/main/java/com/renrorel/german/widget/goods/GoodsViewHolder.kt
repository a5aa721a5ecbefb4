/*
 * Binds one GoodsInfo item into a list row. The row's GoodsView is filled from the data, a tap on
 * the row opens the goods detail screen, and the buy button starts a purchase, both through
 * AppNavigator.
 */
package com.renrorel.german.widget.goods

import com.renrorel.german.R as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_goods_view_holder)
class GoodsViewHolder(
        override val containerView: View
) : MoreViewHolder<GoodsInfo>(containerView) {

    /**
     * Injected under the key "enable" and applied to the row on every bind.
     */
    @MoreInject("enable")
    private var enabled = true

    override fun bindData(data: GoodsInfo, payloads: List<Any>) {
        val goodsView = containerView.findViewById<GoodsView>(ViewIds.id.goods)
        goodsView.bindGoods(data)
        containerView.isEnabled = enabled

        // Listeners are set again on each bind, so they capture the item now shown. A row without
        // goodsInfoId ignores taps. Both handlers need the host context to be an AppBaseActivity.
        containerView.setOnClickListener {
            data.goodsInfoId?.let { infoId ->
                AppNavigator.openGoodsDetail(containerView.context as AppBaseActivity, infoId, data.identifier.orEmpty())
            }
        }
        goodsView.findViewById<AppCompatTextView>(ViewIds.id.buy).setOnClickListener {
            AppNavigator.buyGoods(containerView.context as AppBaseActivity, data)
        }
    }
}

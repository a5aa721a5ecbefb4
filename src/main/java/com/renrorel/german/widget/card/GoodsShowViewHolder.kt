/*
 * Binds a read-only GoodsInfo card with image, title, recommend text, price with a coupon marker
 * and buy count. It tags the item view with the data for the adapter's click listener.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.peopleBuy as formatBuyCount
import com.renrorel.german.ui.mall.model.hasCoupon
import com.renrorel.german.ui.mall.model.reommendText as recommendText
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_good_goods_show_item.*
import com.werb.library.link.LayoutID
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.RoundTransformation

@LayoutID(R.layout.layout_good_goods_show_item)
class GoodsShowViewHolder(containerView: View) :
    MoreViewHolder<GoodsInfo>(containerView) {

    override fun bindData(data: GoodsInfo, payloads: List<Any>) {
        GlideLoader.with(containerView.context)
            .load(data.pictUrl)
            .placeholder(R.drawable.feed_image_placeholder)
            .transform(CenterCrop(), RoundTransformation(4F))
            .into(ivGoodsImage)
        tvGoodsTitle.text = data.goodsTitle
        // Falls back to an empty string so a recycled view does not keep the previous item's text.
        tvGoodsRecommend.text = data.recommendText() ?: ""

        tvPrice.setPrice(data.zkFinalPrice)
        tvPrice.setShowCoupon(data.hasCoupon())

        // The price color is set only when the identifier finds a coterie with a theme color; a
        // null identifier is looked up as an empty string.
        SingleCoterieCache.instance.getCoterie(data.identifier.orEmpty())?.apply {
            this.space?.theme_color?.apply { tvPrice.setPriceColor(this.color()) }
        }
        tvBuyCount.text = data.buyCountText?.run { this.formatBuyCount() }
        containerView.tag = data
        addOnClickListener(containerView)
    }
}

/*
 * Binds one GoodsInfo row in a goods management list: image, title, buy count, price and a select
 * icon whose state comes from an injected set of selected goodsInfoId values. A Boolean payload
 * takes a short path that only swaps the select icon, so the adapter can toggle selection without
 * reloading the image. The views are tagged with the item or with this holder and wired to the
 * adapter's click, long-click and touch listeners.
 */
package com.renrorel.german.widget.card

import android.graphics.PorterDuff
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.peopleBuy as formatBuyCount
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_good_goods_manage_item.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.RoundTransformation

@LayoutID(R.layout.layout_good_goods_manage_item)
class GoodsManageViewHolder(containerView: View) : MoreViewHolder<GoodsInfo>(containerView) {

    /**
     * The library's MoreInject fills both fields under the given keys, and this must happen before
     * bindData runs, since reading a lateinit too early throws.
     */
    @field:MoreInject("selectGoodsInfoIds")
    lateinit var selectGoodsInfoIds: HashSet<String>

    @field:MoreInject("identifier")
    lateinit var identifier: String

    /**
     * Each holder builds its icons once and reuses them across binds.
     */
    private var selectedIcon =
        containerView.context.getSvgDrawable(R.drawable.svg_goods_select)
    private var unselectedIcon =
        containerView.context.getSvgDrawable(R.drawable.svg_goods_unselect)


    override fun bindData(data: GoodsInfo, payloads: List<Any>) {
        // Tints the selected icon with the coterie theme color when the cache has one; otherwise
        // the icon keeps its current filter.
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.apply {
            selectedIcon.setColorFilter(this.color(), PorterDuff.Mode.SRC_IN)
        }
        if (payloads.isNotEmpty()) {
            // A first payload that is not a Boolean makes the bind return with nothing changed.
            val isSelect = payloads.firstOrNull() as? Boolean ?: return
            ivGoodsSelect.setImageDrawable(
                if (isSelect) selectedIcon else unselectedIcon
            )
            return
        }
        ivGoodsSelect.setImageDrawable(
            if (selectGoodsInfoIds.contains(data.goodsInfoId)) selectedIcon else unselectedIcon
        )
        GlideLoader.with(containerView.context)
            .load(data.pictUrl)
            .placeholder(R.drawable.feed_image_placeholder)
            .transform(CenterCrop(), RoundTransformation(4F))
            .into(ivGoodsImage)

        tvGoodsTitle.text = data.goodsTitle
        tvBuyCount.text = data.buyCountText?.run {
            this.formatBuyCount()
        }
        tvPrice.setPrice(data.zkFinalPrice)
        ivGoodsSelect.tag = data
        containerView.tag = data
        // The sort handle carries the holder rather than the item, so its touch listener can reach
        // the holder itself.
        ivGoodsSort.tag = this
        addOnClickListener(containerView)
        addOnClickListener(ivGoodsSelect)
        addOnTouchListener(ivGoodsSort)
        addOnLongClickListener(containerView)
    }
}

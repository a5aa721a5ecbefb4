/*
 * Displays a compact product card whose layout depends on the index passed to bindGoods. The
 * constructors only inflate the layout; the backgrounds, image, title and prices are all set in
 * bindGoods on each call. When the product's identifier has a theme colour in SingleCoterieCache,
 * that colour replaces the accent colour on the price and the add button.
 */
package com.renrorel.german.widget.goods

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.widget.RMBView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation

class SmallGoodsView : ConstraintLayout {
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.layout_small_goods_view, this)
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        inflate(context, R.layout.layout_small_goods_view, this)
    }

    constructor(context: Context, attr: AttributeSet?, defAttr: Int) : super(
        context,
        attr,
        defAttr
    ) {
        inflate(context, R.layout.layout_small_goods_view, this)
    }

    /**
     * index defaults to -1. Traced through the visibility calls: at -1, fromFeedGroup and action
     * get false and add gets true. At 0 or 1, only action gets true. At 2 or more, fromFeedGroup
     * and action get true and add gets false. setVisible and setVisibleOrGone are both the
     * isVisibility extension.
     */
    fun bindGoods(data: GoodsInfo, index: Int = -1) {
        this.background = context.createGradientDrawable(
            dp2pxFloat(8f),
            dp2px(1f),
            color(R.color.colorCardBgLevel2),
            color(R.color.colorCardBgLevel1)
        )
        findViewById<AppCompatTextView>(R.id.add).also {
            // This accent-coloured background is replaced later in the same call when a theme
            // colour is found.
            it.background = context.createGradientDrawable(dp2pxFloat(12f), dp2px(1.5f), color(R.color.colorAccent))
        }
        // The 4dp corner value is converted to pixels before it reaches RoundTransformation.
        GlideLoader.with(findViewById<AppCompatImageView>(R.id.image)).load(data.pictUrl)
            .transform(CenterCrop(), RoundTransformation(dp2pxFloat(4f))).placeholder(R.drawable.feed_image_placeholder)
            .into(findViewById<AppCompatImageView>(R.id.image))
        findViewById<AppCompatTextView>(R.id.title).also {
            it.text = data.goodsTitle
        }
        findViewById<RMBView>(R.id.price).also {
            it.setPrice(data.zkFinalPrice)
        }
        findViewById<RMBView>(R.id.price).also {
            // The coupon flag is always true here, whatever the product data holds.
            it.setCouponVisible(true)
        }
        findViewById<RMBView>(R.id.oldPrice).also {
            it.setPrice(data.reservePrice)
        }

        findViewById<Group>(R.id.fromFeedGroup).setVisible(index >= 2)

        findViewById<AppCompatImageView>(R.id.action).also {
            it.setVisible(index >= 0)
        }

        findViewById<AppCompatTextView>(R.id.add).also {
            it.setVisibleOrGone(index < 0)
        }

        findViewById<AppCompatTextView>(R.id.count).also {

            val score = string(R.string.item_score2)
            // String.format uses the default locale and fills item_score2 with index, including
            // the default -1 when no index was given.
            it.text = String.format(score, index)
        }

        // Runs after the accent setup above, so the theme colour wins for the price colour, the
        // add text colour and the add background.
        SingleCoterieCache.instance.getCoterie(data.identifier.orEmpty())?.space?.theme_color?.also { theme_color ->
            findViewById<RMBView>(R.id.price).also {
                it.priceColor = theme_color.color()
            }
            findViewById<AppCompatTextView>(R.id.add).also {
                it.setTextColor(theme_color.color())
            }

            findViewById<AppCompatTextView>(R.id.add).also {
                it.background = context.createGradientDrawable(dp2pxFloat(12f), dp2px(1.5f), theme_color.color())
            }
        }
    }
}

/*
 * Displays one product card; bindGoods fills the inflated layout from a GoodsInfo with its image,
 * title, optional recommendation text, buy count, current and original prices, and coupon state.
 * Each constructor inflates the same layout and gives goodsRoot the same gradient background, so
 * any change to that setup must be made in all three. When SingleCoterieCache holds a coterie for
 * the product's identifier, its theme colour recolours the price and the buy button's background.
 * The buy button is hidden again at the end of every bind.
 */
package com.renrorel.german.widget.goods

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.ui.mall.model.peopleBuy as formatBuyCount
import com.renrorel.german.ui.mall.model.hasCoupon
import com.renrorel.german.ui.mall.model.reommendText as recommendText
import com.renrorel.german.widget.RMBView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation

class GoodsView : FrameLayout {
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.layout_goods_view, this)
        findViewById<ConstraintLayout>(R.id.goodsRoot).also {
            it.background = context.createGradientDrawable(
                dp2pxFloat(8f),
                dp2px(1f),
                color(R.color.colorCardBgLevel1)
            )
        }
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.layout_goods_view, this)
        findViewById<ConstraintLayout>(R.id.goodsRoot).also {
            it.background = context.createGradientDrawable(
                dp2pxFloat(8f),
                dp2px(1f),
                color(R.color.colorCardBgLevel1)
            )
        }
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        inflate(context, R.layout.layout_goods_view, this)
        findViewById<ConstraintLayout>(R.id.goodsRoot).also {
            it.background = context.createGradientDrawable(
                dp2pxFloat(8f),
                dp2px(1f),
                color(R.color.colorCardBgLevel1)
            )
        }

    }

    /**
     * Every call sets the texts, prices and oldPrice height again. The price colour and buy
     * background are written only when a theme colour is found, so otherwise they keep whatever an
     * earlier bind set.
     */
    fun bindGoods(goodsInfo: GoodsInfo) {
        // The same image view serves as both the scope passed to GlideLoader.with and the load
        // target.
        GlideLoader.with(findViewById<AppCompatImageView>(R.id.image)).load(goodsInfo.pictUrl)
            .transform(CenterCrop(), RoundTransformation(4f)).placeholder(R.drawable.feed_image_placeholder)
            .into(findViewById<AppCompatImageView>(R.id.image))

        findViewById<AppCompatTextView>(R.id.title).also {
            it.text = goodsInfo.goodsTitle
        }

        // setVisible and setVisibleOrGone are both aliases of isVisibility, so they behave the
        // same. Here it gets false when recommendText() returns null or an empty string, which
        // calls recommendText() a second time.
        findViewById<AppCompatTextView>(R.id.desc).also {
            it.text = goodsInfo.recommendText()
        }.setVisible(
            !goodsInfo.recommendText().isNullOrEmpty()
        )

        findViewById<AppCompatTextView>(R.id.count).also {
            // A null buyCountText leaves the count text null.
            it.text = goodsInfo.buyCountText?.formatBuyCount()
        }

        findViewById<RMBView>(R.id.goodsPrice).also {
            it.setPrice(goodsInfo.zkFinalPrice)
        }

        findViewById<RMBView>(R.id.oldPrice).also {
            it.setPrice(goodsInfo.reservePrice)
        }

        // The hasCoupon() result goes to setCouponVisible on the current price and to
        // setCouponMode on the original price.
        findViewById<RMBView>(R.id.goodsPrice).also {
            it.setCouponVisible(goodsInfo.hasCoupon())
        }

        findViewById<RMBView>(R.id.oldPrice).also {
            it.setCouponMode(goodsInfo.hasCoupon())
        }

        // Both branches give the current price the same 18f sizes. Only oldPrice differs: its
        // height wraps its content when hasPriceDifference is true and is set to 0 otherwise.
        if(goodsInfo.hasPriceDifference){
            findViewById<RMBView>(R.id.goodsPrice).also {
                it.setIntegerSize(18f)
                it.setDecimalSize(18f)
            }
            findViewById<RMBView>(R.id.oldPrice).also {
                it.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }else{
            findViewById<RMBView>(R.id.goodsPrice).also {
                it.setIntegerSize(18f)
                it.setDecimalSize(18f)
            }
            findViewById<RMBView>(R.id.oldPrice).also {
                it.layoutParams.height = 0
            }
        }

        // A null identifier is looked up as an empty string; a missing coterie, space or
        // theme_color skips the whole block.
        SingleCoterieCache.instance.getCoterie(goodsInfo.identifier.orEmpty())?.space?.theme_color?.also { theme_color ->
            findViewById<RMBView>(R.id.goodsPrice).also {
                it.priceColor = theme_color.color()
            }

            findViewById<AppCompatTextView>(R.id.buy).also {
                it.background = context.createGradientDrawable(
                    dp2pxFloat(16f),
                    theme_color.covert(),
                    GradientDrawable.Orientation.LEFT_RIGHT
                )
            }
        }

        // Runs after the theme block, so the buy view gets false on every bind, even when a theme
        // colour styled it.
        findViewById<AppCompatTextView>(R.id.buy).also {
            it.setVisibleOrGone(false)
        }
    }
}

/*
 * Shows a price with a currency symbol, an optional coupon mark and an optional strike line, all
 * taken from an inflated layout. init sets default colors and sizes, inflates the layout, and then
 * lets the XML attributes override those defaults. applyAttributes pushes the final sizes, colors,
 * symbol gravity and strike state onto the child views. After that, the public setters change the
 * child views directly, and several of them return the view so calls can be chained.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import kotlinx.android.synthetic.main.layout_rmb_view.view.*

class RMBView(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) :
    LinearLayout(context, attributeSet, defStyleAttr) {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    companion object

    var priceColor: Int = 0x00000000
        set(value) {
            field = value
            // The lookup may return null because init assigns this property before the layout is
            // inflated. In that case the first color reaches the text later, through
            // applyAttributes.
            findViewById<android.widget.TextView?>(R.id.tvRMBPrice)?.setTextColor(value)
        }
    private var priceSize: Float
    private var symbolColor: Int = 0x00000000
    private var symbolSize: Float
    private var symbolGravity: Int = 1 //0-top 1-center 2-bottom
    private var strikeThrough = false

    init {
        priceColor = context.color(R.color.colorAccent)
        symbolColor = context.color(R.color.colorAccent)
        priceSize = context.dp2pxFloat(12f)
        symbolSize = context.dp2pxFloat(12f)
        inflate(context, R.layout.layout_rmb_view, this)
        // This must come after inflate, since applyAttributes writes to the child views.
        applyAttributes(attributeSet)
    }

    private fun applyAttributes(attributeSet: AttributeSet?) {
        // The typed array indices must match the order of R.styleable.RMBView: 0 strikethrough, 1
        // price color, 2 price size, 3 symbol color, 4 symbol gravity, 5 symbol size.
        attributeSet?.also { attributeSet ->
            context.obtainStyledAttributes(
                attributeSet,
                R.styleable.RMBView
            ).also { typedArray ->
                symbolGravity = typedArray.getInt(4, 1)
                symbolColor = typedArray.getColor(3, context.color(R.color.colorAccent))
                priceColor = typedArray.getColor(1, context.color(R.color.colorAccent))
                symbolSize = typedArray.getDimension(5, context.dp2pxFloat(12f))
                priceSize = typedArray.getDimension(2, context.dp2pxFloat(12f))
                strikeThrough = typedArray.getBoolean(0, false)
                //回收
                typedArray.recycle()
            }
        }
        // Sizes here are pixel values, taken either from the attributes or from the dp defaults
        // set in init. The defaults also apply when no attribute set is given.
        tvSymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, symbolSize)
        tvRMBPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceSize)
        tvSymbol.setTextColor(symbolColor)
        tvRMBPrice.setTextColor(priceColor)
        // The strike line takes the price color.
        deleteLine.setBackgroundColor(priceColor)
        deleteLine.setVisibleOrGone(strikeThrough)
        // Any other value leaves the symbol's gravity as the layout set it.
        when (symbolGravity) {
            0 -> tvSymbol.gravity = Gravity.TOP
            1 -> tvSymbol.gravity = Gravity.CENTER_VERTICAL
            2 -> tvSymbol.gravity = Gravity.BOTTOM
        }
    }

    fun setPrice(price: String?) {
        tvRMBPrice.text = price
    }

    fun setCouponShown(couponShown: Boolean) {
        ivCoupon.setVisibleOrGone(couponShown)
    }

    // true hides the coupon mark but keeps its space; false removes it from the layout.
    fun setCouponHidden(couponHidden: Boolean) {
        if (couponHidden) {
            ivCoupon.visibility = View.INVISIBLE
        } else {
            ivCoupon.visibility = GONE
        }
    }

    // This uses the TextView size setter that takes sp, unlike the pixel sizes set in
    // applyAttributes; e.g. 14f means 14 sp.
    fun setPriceTextSize(priceTextSize: Float): RMBView {
        tvRMBPrice.textSize = priceTextSize
        return this
    }

    fun setSymbolTextSize(symbolTextSize: Float): RMBView {
        tvSymbol.textSize = symbolTextSize
        return this
    }

    /** The coupon mark of the current price. */
    fun setCouponVisible(visible: Boolean) = setCouponShown(visible)

    /** Coupon mode of the other price: the mark's space is kept (invisible) so both prices line up. */
    fun setCouponMode(couponMode: Boolean) = setCouponHidden(couponMode)

    /** The price is one text: its integer and decimal parts share the price text size (sp). */
    fun setIntegerSize(size: Float) = setPriceTextSize(size)

    // Has the same effect as setIntegerSize.
    fun setDecimalSize(size: Float) = setPriceTextSize(size)

    // Only the views are recolored; the priceColor and symbolColor properties and the strike line
    // keep their values.
    fun setAccentColor(accentColor: Int): RMBView {
        tvRMBPrice.setTextColor(accentColor)
        tvSymbol.setTextColor(accentColor)
        ivCoupon.setColorFilter(accentColor)
        return this
    }
}

/*
 * Binds a preset recharge tile showing a fixed token amount, its real-money price and an optional
 * offer label, with separate checked and unchecked colour schemes. The width follows the same
 * third-of-screen rule as the custom tile, and views come through getView's id cache.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.RechargeItem
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.utils.MoneyUtils
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import java.util.HashMap

@LayoutID(R.layout.layout_recharge_item)
class RechargeItemHolder(containerView: View) : MoreViewHolder<RechargeItem>(containerView) {

    override fun bindData(data: RechargeItem, payloads: List<Any>) {
        addOnClickListener(containerView)
        // Same column rule as the custom tile: a screen width of 1080 gives (1080 - 52) / 3 = 342.
        var width = (MyApp.instance.getScreenWidth() - 40 - 12) / 3

        val item_content = getView(R.id.content) as RelativeLayout
        val layoutParams = item_content.layoutParams
        layoutParams.width = width
        val item_content_1 = getView(R.id.content) as RelativeLayout
        item_content_1.layoutParams = layoutParams

        (getView(R.id.virtualMoney) as AppCompatTextView).text = MoneyUtils.formatMoney(data.token.toString())
        (getView(R.id.realMoney) as AppCompatTextView).text =
            String.format(string(R.string.recharge_item_real_money), MoneyUtils.formatMoney(data.amount.toString()))
        // Blank or null offer text hides the label with INVISIBLE, so the label still keeps its
        // space in the layout.
        if (data.offer_content.isNullOrBlank()) {
            (getView(R.id.recharge_present) as AppCompatTextView).visibility = View.INVISIBLE
        } else {
            (getView(R.id.recharge_present) as AppCompatTextView).visibility = View.VISIBLE
            (getView(R.id.recharge_present) as AppCompatTextView).text = data.offer_content
        }
        // Checked tiles get the check background, color_FFFFFF token text and color_FFFFFF_80
        // real-money text. Unchecked tiles get colorContentText and colorAssistText on the grey
        // background.
        if (data.check) {
            val item_content3 = getView(R.id.content) as RelativeLayout
            item_content3.setBackgroundResource(R.drawable.recharge_item_bg_check)
            (getView(R.id.virtualMoney) as AppCompatTextView).setTextColor(color(R.color.color_FFFFFF))
            (getView(R.id.realMoney) as AppCompatTextView).setTextColor(color(R.color.color_FFFFFF_80))
        } else {
            (getView(R.id.virtualMoney) as AppCompatTextView).setTextColor(color(R.color.colorContentText))
            (getView(R.id.realMoney) as AppCompatTextView).setTextColor(color(R.color.colorAssistText))
            val item_content1 = getView(R.id.content) as RelativeLayout
            item_content1.setBackgroundResource(R.drawable.recharge_item_bg_gary)
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    // Caches view lookups by id
    fun getView(id: Int): View? {
        // The map is created on the first lookup.
        if (null == viewCache) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A stored null counts as a miss, so an id absent from the layout is searched again on
        // every call.
        if (null == view) {
            view = containerView?.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }
}

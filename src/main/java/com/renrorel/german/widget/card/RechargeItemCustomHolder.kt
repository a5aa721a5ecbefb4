/*
 * Binds the custom-amount recharge tile, where the user types a token amount. The tile is sized to
 * a third of the screen width. A TextWatcher checks the entered text on every edit, reports
 * through LiveDataBus under "beyond_recharge" and "recharge_moeny", and shows the matching real
 * money. data.check switches between an editable state with the keyboard requested and a resting
 * state with it hidden. Views come from getView, which caches lookups by id in a lazily built map.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.RechargeItemCustom
import com.renrorel.german.LiveDataBus
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.shapeBg as setRoundedBackground
import com.renrorel.german.extension.shapeBg as setRoundedBackgroundWithStroke
import com.renrorel.german.utils.hideSoft as hideSoftKeyboard
import com.renrorel.german.utils.MoneyUtils
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.showSoft as showSoftInputFromView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import java.util.HashMap

@LayoutID(R.layout.layout_recharge_item_custom)
class RechargeItemCustomHolder(containerView: View) : MoreViewHolder<RechargeItemCustom>(containerView) {

    private val context: Context = containerView.context

    override fun bindData(data: RechargeItemCustom, payloads: List<Any>) {
        addOnClickListener(containerView)

        // Splits the screen width less 40 and 12 into three columns with integer division; a width
        // of 1080 gives (1080 - 52) / 3 = 342.
        var width = (MyApp.instance.getScreenWidth() - 40 - 12) / 3

        val item_content = getView(R.id.content) as RelativeLayout
        val layoutParams = item_content.layoutParams
        layoutParams.width = width
        val item_content_1 = getView(R.id.content) as RelativeLayout
        item_content_1.layoutParams = layoutParams

        (getView(R.id.virtualMoney) as AppCompatEditText).setText(if (data.token == 0.0) "" else MoneyUtils.formatMoney(data.token.toString()))
        var amount: String = ""
        (getView(R.id.llVirtual) as LinearLayout).setOnClickListener {
            (getView(R.id.virtualMoney) as AppCompatEditText).showSoftInputFromView()
        }
        (getView(R.id.virtualMoney) as AppCompatEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Clearing the field resets the real-money text to "0" and posts nothing to
                // LiveDataBus.
                if (s.isEmpty()) {
                    (getView(R.id.realMoney) as AppCompatTextView).text =
                        String.format(string(R.string.recharge_item_real_money), "0")
                    return
                }
                amount = MoneyUtils.normalizeAmount(s.toString())
                var money_int = amount.toInt()
                // Accepts 10 through 1000000 inclusive. Entering 5000 posts false for
                // "beyond_recharge", posts 5000 under "recharge_moeny", and shows formatMoney of
                // "50.0", because the displayed real money is the amount divided by 100. Entering
                // 5 takes the else branch.
                if (10 <= money_int && 1000000 >= money_int) {
                    LiveDataBus.post("beyond_recharge", false)
                    LiveDataBus.post("recharge_moeny", amount.toInt())
                    val item_content2 = getView(R.id.content) as RelativeLayout
                    item_content2.setBackgroundResource(R.drawable.recharge_item_bg_new_red)
                    (getView(R.id.realMoney) as AppCompatTextView).text =
                        String.format(string(R.string.recharge_item_real_money),
                            MoneyUtils.formatMoney((amount.toFloat()/100).toString()))
                } else {
                    // Out-of-range amount: highlight the item with a warning border
                    val item_content1 = getView(R.id.content) as RelativeLayout
                    item_content1.setRoundedBackground(
                    this@RechargeItemCustomHolder.context.dp2pxFloat(6f),
                    this@RechargeItemCustomHolder.context.dp2px(1f),
                        color(R.color.color_FFC105)
                )
                    // Out-of-range values still update the real-money text but post only the flag,
                    // never an amount.
                    LiveDataBus.post("beyond_recharge", true)
                    (getView(R.id.realMoney) as AppCompatTextView).text =
                        String.format(string(R.string.recharge_item_real_money),
                            MoneyUtils.formatMoney((amount.toFloat()/100).toString()))
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        (getView(R.id.realMoney) as AppCompatTextView).text =
            String.format(string(R.string.recharge_item_real_money), MoneyUtils.formatMoney(data.amount.toString()))

        if (data.offer_content.isNullOrBlank()) {
            (getView(R.id.recharge_present) as AppCompatTextView).visibility = View.INVISIBLE
        } else {
            (getView(R.id.recharge_present) as AppCompatTextView).visibility = View.VISIBLE
            (getView(R.id.recharge_present) as AppCompatTextView).text = data.offer_content
        }
        // A checked tile takes focus, shows the input row and the real money, hides the default
        // text and uses the red background.
        if (data.check) {
            (getView(R.id.virtualMoney) as AppCompatEditText).requestFocus()

            (getView(R.id.virtualMoney) as AppCompatEditText).post {
                // The keyboard request runs inside post, so it happens after work already queued
                // on the view, including the focus change made just above.
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(getView(R.id.virtualMoney) as AppCompatEditText, InputMethodManager.SHOW_FORCED)
            }
            (getView(R.id.llVirtual) as LinearLayout).visibility = View.VISIBLE
            (getView(R.id.realMoney) as AppCompatTextView).visibility = View.VISIBLE
            (getView(R.id.defaultText) as AppCompatTextView).visibility = View.INVISIBLE
            val item_content2 = getView(R.id.content) as RelativeLayout
            item_content2.setBackgroundResource(R.drawable.recharge_item_bg_new_red)
        } else {
            (getView(R.id.virtualMoney) as AppCompatEditText).post {
                (getView(R.id.virtualMoney) as AppCompatEditText).hideSoftKeyboard()
            }
            // An unchecked custom tile always resets the "beyond_recharge" flag to false.
            LiveDataBus.post("beyond_recharge", false)
            (getView(R.id.llVirtual) as LinearLayout).visibility = View.INVISIBLE
            (getView(R.id.realMoney) as AppCompatTextView).visibility = View.INVISIBLE
            (getView(R.id.defaultText) as AppCompatTextView).visibility = View.VISIBLE
            val item_content3 = getView(R.id.content) as RelativeLayout
            // The unchecked background passes colorWindowGreyBg for both colour arguments.
            item_content3.setRoundedBackgroundWithStroke(this@RechargeItemCustomHolder.context.dp2pxFloat(6f),
                this@RechargeItemCustomHolder.context.dp2px(1f), color(R.color.colorWindowGreyBg), color(R.color.colorWindowGreyBg))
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

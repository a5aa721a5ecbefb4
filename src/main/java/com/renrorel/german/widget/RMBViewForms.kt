package com.renrorel.german.widget

import android.widget.TextView
import com.renrorel.german.R

/** The accent colour of the price, the symbol and the coupon mark. */
fun RMBView.setColor(color: Int): RMBView = setAccentColor(color)

/** The price text (property form of [RMBView.setPrice]). */
var RMBView.price: String?
    get() = findViewById<TextView>(R.id.tvRMBPrice).text?.toString()
    set(value) = setPrice(value)

/*
 * Double and String extensions that turn numbers into text through a DecimalFormat built on each
 * call from a fixed pattern.
 */
package com.renrorel.german.api.request

import java.text.DecimalFormat

fun Double.formatGrouped(): String {
    return DecimalFormat(",###").format(this)
}

fun Double.formatDecimal(): String {
    return DecimalFormat("0.##").format(this)
}

fun Double.formatInteger(): String {
    return DecimalFormat("#").format(this)
}

fun String.formatMoney(): String {
    return DecimalFormat("#,###").format(this.replace(",", "").toDouble())
}

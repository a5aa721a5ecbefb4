/*
 * Serializable goods card payload. It holds the circle id and theme color, the goods title,
 * picture URL and id, a coupon flag, and the prices as strings. Only discountPrice can be
 * reassigned.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class GoodsMessage(
    val circleIdentifier: String,        // 圈子标识

    val circleThemeColor: String,         // 主题色

    val goodsTitle: String,              // 商品名称

    val pictUrl: String,                // 商品图片URL

    val goodsID: String,                // 商品ID

    val isCoupon: Boolean,              // 是否是优惠券

    var discountPrice: String,               // 券后价

    val reservePrice: String,              // 原价

): Serializable

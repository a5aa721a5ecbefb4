/*
 * Serializable, shrink-protected VIP price option whose amounts are all strings; selected defaults
 * to false and can be toggled.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class VipPrice(val price_id: String, // 价格ID
                    val month_num: String, // 月数
                    val rmb_price: String ,// 原来价格 数
                    val uvw_price: String ,// 钻石付费价格 数
                    var selected:Boolean = false
):Serializable

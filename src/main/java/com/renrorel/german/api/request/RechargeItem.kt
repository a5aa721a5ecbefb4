/*
 * Serializable recharge option with amount, token and product_id, where check is the only mutable
 * field and defaults to false.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class RechargeItem(
    val id: Int,
    val amount: Double,
    val token: Double,
    val offer_content: String? = null,
    val product_id: String,
    var check: Boolean = false
) : Serializable

/*
 * Carries the same fields as RechargeItem but is a separate type, so values of one cannot be
 * passed as the other.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class RechargeItemCustom(
    val id: Int,
    val amount: Double,
    val token: Double,
    val offer_content: String? = null,
    val product_id: String,
    var check: Boolean = false
) : Serializable

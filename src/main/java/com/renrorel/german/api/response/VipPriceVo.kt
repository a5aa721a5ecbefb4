/*
 * Describes one vip price option as Gson reads it from snake_case JSON keys; prices stay strings,
 * and @Keep preserves field names for reflection.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class VipPriceVo(
        @SerializedName("month_num") val monthNum: Int,
        @SerializedName("price_id") val priceId: String,
        @SerializedName("rmb_price") val rmbPrice: String,
        @SerializedName("support_refund") val supportRefund: Boolean,
        @SerializedName("uvw_price") val uvwPrice: String
) : Serializable

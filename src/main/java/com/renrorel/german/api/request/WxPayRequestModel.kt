/*
 * Payment request body. The property names are the JSON keys as written, and channel defaults to
 * "android".
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
data class WxPayRequestModel(
    val item_id: Int,
    val channel: String = "android",
    val amount: Double? = null
)

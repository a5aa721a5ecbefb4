/*
 * Order record read from responses; every field has a default, and only channel is nullable.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
class Order {
    val amount: Double = 0.0
    val channel: String? = null
    val id: Int = 0
    val number: String = ""
    val payment_method: String = ""
    val payment_state: Int = 0
    val state: String = ""
}

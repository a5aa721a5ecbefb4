/*
 * Sends one exchange amount as a double.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
data class ExChangeMoneyRequestModel(
        val amount: Double
)

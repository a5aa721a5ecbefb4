/*
 * Renewal data made of an identifier and a currency; source defaults to "android".
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class RenewalModel(
    val identifier: String,
    val currency: String,
    val source: String = "android",
    val from: String = ""
)

/*
 * Serializable wrapper holding the list of VipPrice options.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class VipPrices(val prices: List<VipPrice>):Serializable

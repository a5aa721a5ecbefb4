/*
 * Serializable rank header that pairs an ItemMap with a type string.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.api.response.ItemMap
import java.io.Serializable

@Keep
data class RankHeader(
    val itemMap: ItemMap,
    val type: String
):Serializable

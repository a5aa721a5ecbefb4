/*
 * Serializable rank row that combines an ItemList entry, its type and its position index.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.api.response.ItemList
import java.io.Serializable

@Keep
data class RankItem(
    val item: ItemList,
    val type: String,
    val index: Int
) : Serializable

/*
 * Serializable rank caption holding a count, kept as a string, and a type.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class RankText(
    val count: String,
    val type: String
) : Serializable

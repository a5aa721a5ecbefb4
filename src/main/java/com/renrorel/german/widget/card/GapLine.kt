/*
 * Serializable data holder for a single integer margin value.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class GapLine(
    val margin: Int
) : Serializable

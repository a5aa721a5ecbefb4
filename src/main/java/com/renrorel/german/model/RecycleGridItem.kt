/*
 * Grid item model whose only field is a ViewStyle used as its layout parameters.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class RecycleGridItem(
    val layoutParams: ViewStyle,
)

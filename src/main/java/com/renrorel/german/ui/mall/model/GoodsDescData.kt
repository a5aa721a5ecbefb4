/*
 * Kept holder of the single pcDescContent description string.
 */
package com.renrorel.german.ui.mall.model

import androidx.annotation.Keep

@Keep
data class GoodsDescData(
  val pcDescContent: String
)

/*
 * Kept wrapper whose data field holds the goods description payload.
 */
package com.renrorel.german.ui.mall.model

import androidx.annotation.Keep

@Keep
data class GoodsDesc(
  val data: GoodsDescData
)

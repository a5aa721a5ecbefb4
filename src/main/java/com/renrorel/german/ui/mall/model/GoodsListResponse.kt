/*
 * Kept goods page: a nullable lastSort plus a mutable item list.
 */
package com.renrorel.german.ui.mall.model

import androidx.annotation.Keep

@Keep
data class GoodsListResponse(
  val lastSort: Int?,
  val items: MutableList<GoodsInfo>
)

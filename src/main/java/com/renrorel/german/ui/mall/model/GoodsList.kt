/*
 * Serializable goods page: the total count and a nullable item list.
 */
package com.renrorel.german.ui.mall.model

import java.io.Serializable

class GoodsList : Serializable {
  val count: Int = 0 // 总条数
  val items: List<GoodsInfo>? = null
}

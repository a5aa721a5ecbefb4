/*
 * Maps the goods kinds to ints: GOOD_GOODS is 1 and TOPIC_GOODS is 0.
 */
package com.renrorel.german.ui.mall.model

enum class GoodsType {
  GOOD_GOODS(1),
  TOPIC_GOODS(0);

  val value: Int

  constructor(value: Int) {
    this.value = value
  }
}

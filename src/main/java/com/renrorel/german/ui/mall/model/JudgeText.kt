/*
 * Kept data class pairing a request URL with platform and text-type codes.
 */
package com.renrorel.german.ui.mall.model

import androidx.annotation.Keep

@Keep
data class JudgeText(
  val platformType: Int,
  val requestUrl: String,
  val textType: Int,   // 文本类型
)

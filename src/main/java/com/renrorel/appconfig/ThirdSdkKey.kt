/*
 * Serializable holder of third-party SDK identifiers, five of them set through the constructor.
 */
package com.renrorel.appconfig

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ThirdSdkKey(
    val wx_app_key: String,
    val im_app_key: String,
    val wx_mini_username: String,
    val visitor_token: String,
    val tencent_app_id: String,
) : Serializable {
  /**
   * These body values are fixed for every instance and left out of equals and copy.
   */
  val wb_app_key = "YOUR_WB_APP_KEY"
  val qq_app_id = "YOUR_QQ_APP_ID"
}

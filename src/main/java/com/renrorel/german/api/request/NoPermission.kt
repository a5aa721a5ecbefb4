/*
 * Serializable denial payload with a message, button text, jump type, VIP bypass flag and rules.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class NoPermission(
    val msg:String,  //提示内容 文字信息
    val btn_text:String,//按钮文字
    val jump_type:String,
    val rule_include_vip:Boolean,//是否支持VIP免过滤门槛
    val rule_list:List<String>?,//门槛信息列表
    val identifier:String?
):Serializable

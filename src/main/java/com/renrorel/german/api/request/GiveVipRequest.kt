package com.renrorel.german.api.request

import androidx.annotation.Keep

/**
 * 权益赠送
 */
@Keep
data class GiveVipRequest(
    val value:Int,//时长
    val cell:String//时间单位 month day
)

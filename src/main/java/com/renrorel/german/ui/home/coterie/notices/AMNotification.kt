package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class AMNotification(
    var content: String? = "",
    var unReadCount: Int = 0,
    var createTime: Long = 0,
    val title: String = "",
    val avatar: String? = "",
    var identifier: String? = "",
    var producerType:String = "",
    var unReadShowType:Int = 1
) : Serializable

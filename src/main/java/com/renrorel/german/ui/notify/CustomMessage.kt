/*
 * Holds the fields of one custom message record; every field starts as null, false or zero, and
 * only read, imgHigh and imgWidth can change afterwards.
 */
package com.renrorel.german.ui.notify

import androidx.annotation.Keep

/**
 * Keeps the class and its members from being removed or renamed by code shrinking.
 */
@Keep
class CustomMessage {
    val memberName: String? = null
    val memberId: String? = null
    val partition: String? = null
    val jumpUrl: String? = null
    var read = false
    val jumpType = 0
    val status = 0
    val sendStatus = 0
    val circleId: Int? = null
    val imgUrl: String? = null
    val msgType = 0
    val createTime = 0
    val title: String? = null
    val content: String? = null
    var imgHigh = 0
    var imgWidth = 0


    val updateTime: Long = 0
    val id: String? = null
}

/*
 * Calendar header data: partition, user, two count strings and an own-page flag.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class PunchCalendarInfoResponse : BaseResponse() {
    var partitionId: String? = null
    /**
     * lateinit: reading userInfo before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userInfo: UserInfo
    var dakaTotalCount = "" //累计次数
    var dakaContinuCount = "" //累计连续
    var myCalendarPage = true //是否是自己的日历

}

/*
 * Holds punch share header data; punchTime defaults to the current time formatted when the object
 * is built, and punchDayCount defaults to "1".
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.ui.login.UserInfo

@Keep
data class PunchShareHeaderModel(
    var spaceActivity: SpaceActivity? = null, //打卡活动
    var punchTime: String = TimeFormatUtils.formatYmdDot(System.currentTimeMillis()), //打卡时间
    var userInfo: UserInfo?, //用户信息
    var punchDayCount: String = "1"
)

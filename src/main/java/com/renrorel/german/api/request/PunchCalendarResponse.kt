/*
 * Calendar page response carrying the current date, activity window, day entries and
 * remaining-chance settings. getSurplusDescription turns surplusType and surplusCount into display
 * text through app string resources, so MyApp.instance must be available when it is called.
 */
package com.renrorel.german.api.request

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.base.BaseResponse

class PunchCalendarResponse : BaseResponse() {
    var partitionId: String? = null
    var dontSelectDay = false
    var coterie: Coterie? = null
    var expiryType: Int = 0
    var spaceActivity: SpaceActivity? = null
    var year = 0 //当前年份
    var month = 0 //当前月份
    var day = 0    // 当前日期
    var activityStartTime = "" //活动开始时间
    var activityEndTime = "" //活动结束时间
    /**
     * list and days are separate mutable lists, both empty until filled.
     */
    var list: MutableList<PunchCalendarDay> = arrayListOf()
    var days: MutableList<String> = arrayListOf()
    /**
     * Nullable; null or any value other than the three listed produces an empty description.
     */
    var surplusType: String? = "NoLimit" //NoLimit Month Week 剩余类型（无限制、周、月）
    /**
     * Read only for "Month" and "Week"; "NoLimit" ignores it.
     */
    var surplusCount = 0 //剩余次数
    var allowFill = true
    var myCalendarPage = true //是否是自己访问的自己的日历

    /**
     * For "Month" with surplusCount 3, the remaining-opportunity format gets the month string and
     * 3; "Week" passes the week string instead; "NoLimit" returns a fixed string with no count.
     */
    fun getSurplusDescription(): String {
        return when (surplusType) {
            "NoLimit" -> MyApp.instance.string(R.string.punch_calendar_remaining_opportunity_endless)
            "Month" -> String.format(MyApp.instance.string(R.string.punch_calendar_remaining_opportunity),
                MyApp.instance.string(R.string.punch_calendar_month),
                surplusCount)
            "Week" -> String.format(MyApp.instance.string(R.string.punch_calendar_remaining_opportunity),
                MyApp.instance.string(R.string.punch_calendar_week),
                surplusCount)
            else -> ""
        }
    }
}

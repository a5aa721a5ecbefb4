/*
 * Mutable user profile model built on BaseResponse, kept by @Keep so shrinking does not rename its
 * fields. @Transient fields are skipped by Java serialization and, by default, by Gson. isAdmin
 * and isLord derive permissions from role, isInExitTime measures elapsed time against created_ts,
 * and clone produces a copy through super.clone().
 */
package com.renrorel.german.ui.login

import androidx.annotation.Keep
import com.renrorel.german.model.Partition
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.base.BaseResponse
import java.io.Serializable
import java.util.Date

@Keep
class UserInfo : BaseResponse(), Serializable, Cloneable{

    var id: String = ""
    var no: String = ""
    var title: String? = null
    var access_token: Token? = null
    var nickname: String = ""
    var index = 0
    var avatar: Avatar = Avatar()
    var level = -1
    var level_img: String? = null
    var experiences = 0
    var login_methods: Array<String>? = null
    var wechat_nickname: String? = null
    var phone_number: String? = null
    var country_code: String? = null
    var total_tip_outcome = 0
    var suffer = 0
    var showExpRank = false
    var rank = 0 //排行值
    var today_sign_in = false //今日是否已经签到

    var topics_count = 0 //发布了多少个话题
    var active_ts: Double? = null
    var ban_end_ts: Double? = null

    var is_vip = false //是否是VIP
    var topTopicPin = false //置顶话题
    var bio: String? = null
    var partition: Partition? = null

    var benefited = false

    /**
     * Treated as seconds by isInExitTime, which multiplies it by 1000; with time 24, true means
     * created less than 86,400,000 ms ago.
     */
    var created_ts: Double = 0.0 //创建时间
    var exited_ts:Double? = null //退出时间

    var push_id: String? = null
    var role: UserRole? = null
    var serial_sign_in_days = 0 //连续签到次数
    var has_applies = false
    var has_look_rules = false

    var showCheckInDays = false //是否要显示已签到天数
    var showTopicCount = false

    var notice = false // 是否要开启通知
    @Transient
    var topicTs: Double = 0.0
    var check_in_days = -1
    var check_in_notes_count: Int = 0 //打卡笔记个数
    var favorited_topics_count = 0
    var like_favorite_topics_count = 0

    @Transient
    var userSelect = false

    /**
     * After Java deserialization this comes back false, not true, because initializers of a
     * Serializable class do not run for transient fields.
     */
    @Transient
    var canRemove = true //是否可以移除, 默认true

    @Transient
    var keyWard: String = ""

    var expired = false // 是否为过期用户

    var expire_ts: Long = 0L

    var isPreviewTopic = false
    var isNoteDetail = false // 标记是否进入笔记详情

    var hasNoteTopic = false // 是否有打卡记录

    var deadline_alert: Boolean = false // 会员到期提示

    /**
     * Has no public setter, so outside this class only deserialization can set it.
     */
    var display_wallet = false
        private set
    var activityTopicEnd = false

    /**
     * Compared with ===, so only those exact UserRole instances match; co_admin counts as admin
     * here.
     */
    val isAdmin: Boolean
        get() = role === UserRole.admin || role === UserRole.co_admin

    /**
     * Narrower than isAdmin: co_admin does not match.
     */
    val isLord: Boolean
        get() = role === UserRole.admin

    // time is given in hours
    fun isInExitTime(time: Int): Boolean = ((Date().time) - (created_ts.toLong() * 1000 )) < (time*60*60*1000)

    /**
     * If super.clone() resolves to Object.clone, the copy is shallow, so avatar, access_token,
     * role, partition and login_methods stay shared with the original.
     */
    public override fun clone(): UserInfo {
        return super.clone() as UserInfo
    }
}

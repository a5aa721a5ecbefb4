/*
 * Base topic model extending BaseResponse, combining counts, author, attachments and remarks, and
 * kept from shrinking by @Keep. Reading created_ts recomputes timeTag as a side effect, so timeTag
 * is only current after created_ts has been read. topicCardType also reads created_ts and so
 * refreshes timeTag too.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

import java.io.Serializable

@Keep
open class BaseTopic : BaseResponse(), Serializable {
    var id: String = ""
    // reading the timestamp also refreshes timeTag
    var created_ts: Double = 0.0
        get() {
            timeTag = TimeFormatUtils.formatTimeAgoFromDouble(field)
            return field
        }
    var excerpt: String = ""
    var highlight_member: UserInfo? = null
    var type: String = ""
    var likes_count: Int = 0// 赞数量
    var comments_count = 0// 评论数量
    var views_count: Int = 0// 浏览数量
    /**
     * Overwritten by the created_ts getter on every read, so a value assigned here directly does
     * not survive the next read.
     */
    var timeTag: String = ""
    var checked_in_ts: Double = 0.0
    var display: Boolean = false// 需要显示
    var highlighted: Boolean = false// 已经赞了
    var attachments: Att? = null// 附件
    var toast: Toast? = null
        private set
    val member: UserInfo? = null// 作者信息
    val pass: Boolean = false// 是否通过
    val fill: Boolean = false// 是否已补记
    val receive_score_notice: String? = null
    val check_in_subject_id: String? = null// 主题打卡 id
    val activity: TopicActivity? = null
    val operator_member: UserInfo? = null// 操作人信息
    val activity_id: String? = null
    var remarks = arrayListOf<RemarkModel>()//备注
    var favoriteCount = 0
    var shareCount = 0


    /**
     * True when any remark's author id equals userId; remarks with no author never match.
     */
    fun isRemark(userId: String): Boolean {
        if (remarks.isEmpty()) return false
        return remarks.filter { it.author?.id == userId }.firstOrNull() != null
    }

    /**
     * Returns the first remark whose author id equals userId, or null when the list is empty or
     * nothing matches.
     */
    fun getRemarkById(userId: String): RemarkModel? {
        if (remarks.isEmpty()) return null
        return remarks.filter { it.author?.id == userId }.firstOrNull() ?: return null
    }

    /**
     * 打卡 0   每日总结 1
     */
    fun topicCardType(): String {
        // Uses exact double equality, so 5.0 and 5.0 give "0" while 5.0 and 5.5 give "1".
        return if (created_ts == checked_in_ts) {
            "0"
        } else {
            "1"
        }
    }
}

package com.renrorel.german.model

import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

class Apply : Serializable {
    var id: String? = null
    var space: Coterie? = null
    var state: String? = null
    var user: UserInfo? = null
    var question: String? = null
    var answer: String? = null
    var amount: String? = null
    var created_ts: Double = 0.0
    var new_state: String? = null
    var operator: UserInfo? = null
    var last_reply_content: String? = null
    var has_history_applies: Boolean = false
    var isHistory: Boolean = false

    /** new_state and last_reply_content under the names the screens use (no field: JSON keeps the keys above). */
    var newState: String?
        get() = new_state
        set(value) { new_state = value }
    var lastReplyContent: String?
        get() = last_reply_content
        set(value) { last_reply_content = value }


    /**
     * Constant names must match the server's state strings exactly, so keep them lowercase.
     */
    enum class State: Serializable {
        pending, // 等待中
        rejected,  // 拒绝
        approved, // 同意
        ignored, // 忽略
        replied, // 留言
        closed, // 关闭
        overdued // 逾期
    }
}

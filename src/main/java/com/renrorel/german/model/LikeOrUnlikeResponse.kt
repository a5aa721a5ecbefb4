/*
 * Like or unlike result, a BaseResponse whose fields can be set only inside the class;
 * receiveScoreNotice gives callers read-only access to receive_score_notice.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.UserInfo

class LikeOrUnlikeResponse : BaseResponse() {
    var receive_score_notice: String? = null
        private set

    /**
     * The name the like callers read.
     */
    val receiveScoreNotice: String? get() = receive_score_notice
    private var likes_count: Int = 0
    var toast: Toast? = null
        private set
    private val latest_liked_members: ArrayList<UserInfo> = ArrayList<UserInfo>()
}

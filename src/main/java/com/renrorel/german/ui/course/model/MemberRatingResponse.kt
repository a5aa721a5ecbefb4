/*
 * One member's rating: score, comment, Int createTime, ids and the rater's UserInfo.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep

import com.renrorel.german.ui.login.UserInfo

@Keep
data class MemberRatingResponse(
    val comment: String,
    val createTime: Int,
    val memberId: String,
    val memberInfo: UserInfo,
    val memberRatingsId: String,
    val score: Int
)

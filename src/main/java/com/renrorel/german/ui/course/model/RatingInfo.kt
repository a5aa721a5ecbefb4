/*
 * Serializable course rating; score is its only nullable field, unlike MemberRatingResponse.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class RatingInfo(
    val comment: String,
    val courseId: String,
    val memberRatingId: String,
    val score: Int?
) : Serializable

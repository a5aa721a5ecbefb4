/*
 * Holds a course's average score as text, five counts, a headcount and the member's optional
 * rating.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep

@Keep
data class CourseScoreResponse(
    val averageScore: String,
    val count1: Int,
    val count2: Int,
    val count3: Int,
    val count4: Int,
    val count5: Int,
    val courseId: String,
    val headcount: Int,
    val memberRating: MemberRatingResponse?,
    var showRatingBtn: Boolean
)

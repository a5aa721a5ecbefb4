/*
 * Bundles the course detail, its total score and one page of member ratings, so the detail screen
 * receives all three in a single value.
 */
package com.renrorel.german.ui.course.viewModel

import androidx.annotation.Keep
import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.model.CourseScoreResponse
import com.renrorel.german.ui.course.model.MemberRatingResponse

@Keep
data class CourseDetailInfo(val courseDetailResponse: CourseDetailResponse, val couseScoreResponse: CourseScoreResponse, val scoreList: ListResponse<MemberRatingResponse>)

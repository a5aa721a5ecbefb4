/*
 * Renames CourseApi calls for the course view model. Each function passes its RequestBody, or its
 * identifier and course id, unchanged to one CourseApi endpoint and returns that endpoint's
 * result. There is no mapping or error handling here.
 */
package com.renrorel.german.ui.course.viewModel

import com.renrorel.german.network.api.CourseApi
import okhttp3.RequestBody

/*
 * The course view model's names for the CourseApi endpoints.
 */

/** 获取课程信息 */
internal fun CourseApi.getCourseDetail(body: RequestBody) = getCourseInfo(body)

internal fun CourseApi.getCourseList(body: RequestBody) = getAppCourseList(body)

internal fun CourseApi.myCourseList(body: RequestBody) = getMyCourseList(body)

internal fun CourseApi.courseFreeJoinIn(body: RequestBody) = joinFreeCourse(body)

/** The purchase order for a paid course (the payment itself happens in the payment SDK). */
internal fun CourseApi.getCoursePayInfo(body: RequestBody) = buyCourse(body)

internal fun CourseApi.courseRating(body: RequestBody) = rateCourse(body)

internal fun CourseApi.courseRatingInfo(body: RequestBody) = getOwnRatingInfo(body)

internal fun CourseApi.deleteCourseRating(body: RequestBody) = deleteRating(body)

internal fun CourseApi.getScoreList(body: RequestBody) = getCourseRatingCommentList(body)

/**
 * This is the only form that takes plain ids instead of a request body.
 */
internal fun CourseApi.getCourseTotalScore(identifier: String, courseId: String) = getCourseRatingScore(identifier, courseId)

internal fun CourseApi.getLessonCommentList(body: RequestBody) = getCommentList(body)

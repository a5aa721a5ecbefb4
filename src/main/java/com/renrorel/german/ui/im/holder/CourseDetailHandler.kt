/*
 * Opens a course's page, or the lesson's page when the course message carries a lesson id, once a
 * coterie detail response has been delivered.
 */
package com.renrorel.german.ui.im.holder

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.AppNavigator
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.CourseMessage
import com.renrorel.german.ui.base.AppBaseActivity

class CourseDetailHandler(
    val activity: AppCompatActivity,
    val identifier: String,
    val course: CourseMessage
) :
    (CoterieDetailResponse) -> Unit {
    override fun invoke(detail: CoterieDetailResponse) {
        // Null and empty lessonId both open the course page. activity must be an AppBaseActivity,
        // or the cast throws.
        if (course.lessonId.isNullOrEmpty()) {
            AppNavigator
                .openCourseDetail(activity as AppBaseActivity, identifier, course.courseId)
        } else {
            AppNavigator
                .openLessonDetail(
                    activity as AppBaseActivity,
                    identifier,
                    course.courseId,
                    course.lessonId
                )
        }
    }
}

/*
 * Opens a shared course message once a coterie detail arrives. It opens the lesson detail when the
 * message carries a lesson id, and the course detail otherwise.
 */
package com.renrorel.german.ui.im.holder

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.AppNavigator
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.model.CourseMessage
import com.renrorel.german.ui.base.AppBaseActivity

class CourseOpener(
    private val act: AppCompatActivity,
    private val identifier: String,
    private val course: CourseMessage
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) = openCourse(coterieDetail)

    private fun openCourse(coterieDetail: CoterieDetailResponse) {
        // A null lessonId and an empty one both fall back to the course detail.
        if (course.lessonId.isNullOrEmpty()) {
            // act must be an AppBaseActivity, or this cast throws ClassCastException; the same
            // holds for the lesson branch.
            AppNavigator.openCourseDetail(
                act as AppBaseActivity,
                identifier,
                course.courseId
            )
        } else {
            AppNavigator.openLessonDetail(
                act as AppBaseActivity,
                identifier,
                course.courseId,
                course.lessonId
            )
        }
    }

}

/*
 * Fills one lesson row of a course list: a numbered title, a formatted play count, and two badge
 * icons, and makes the row open that lesson's detail screen. The injected identifier and courseId
 * are combined with the bound lesson's id in the call to AppNavigator.openLessonDetail.
 */
package com.renrorel.german.ui.course

import com.renrorel.german.R as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.course.model.Lesson
import com.renrorel.german.ui.course.model.isAudition
import com.renrorel.german.ui.course.model.isLastStudy
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.item_course_detail_lesson)
class LessonItemHolder(
    containerView: View
) :
    MoreViewHolder<Lesson>(containerView) {
    /**
     * Annotated for injection under the key "identifier"; starts as an empty string and its setter
     * is private.
     */
    @MoreInject("identifier")
    var identifier: String = ""
        private set

    @MoreInject("courseId")
    var courseId: String = ""
        private set
    override fun bindData(data: Lesson, payloads: List<Any>) {
        // position is zero-based, so position 0 with title "Intro" shows as "1、Intro".
        containerView.findViewById<AppCompatTextView>(ViewIds.id.tvLesson).text =
            "${data.position + 1}\u3001${data.lessonTitle}"
        containerView.findViewById<AppCompatTextView>(ViewIds.id.tvStudyTimes).text =
            String.format(string(R.string.course_study_times), data.playCount)
        // The try-study badge shows only for a lesson that is not bought and passes isAudition.
        containerView.findViewById<AppCompatImageView>(ViewIds.id.tvTryStudy).setVisible(!data.isBuy && data.isAudition())
        containerView.findViewById<AppCompatImageView>(ViewIds.id.tvLastStudy).setVisible(data.isLastStudy())
        // The listener is replaced on every bind so it captures the current lesson's id; the cast
        // requires the row to be hosted by an AppBaseActivity.
        containerView.setOnClickListener {
            AppNavigator.openLessonDetail(
                containerView.context as AppBaseActivity,
                identifier,
                courseId,
                data.lessonId
            )
        }
    }
}

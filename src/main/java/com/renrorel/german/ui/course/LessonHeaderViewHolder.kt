/*
 * Fills the course page header with the current lesson's title, the course title and a total
 * lesson count. It also registers both the detail text and the arrow as adapter click targets.
 */
package com.renrorel.german.ui.course

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.utils.CommonUtils
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_lesson_header)
class LessonHeaderViewHolder(override val containerView: View) :
    MoreViewHolder<CourseDetailResponse>(containerView) {

    /**
     * lessons must be non-null and currentLessonIndex must be a valid index into it, or the !! or
     * the list access throws. The count is the list size formatted into the total_lessons string.
     */
    override fun bindData(data: CourseDetailResponse, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.lessonTitle).text =
            data.lessons!![data.currentLessonIndex].lessonTitle
        containerView.findViewById<AppCompatTextView>(R.id.courseTitle).text =
            data.courseTitle
        containerView.findViewById<AppCompatTextView>(R.id.lessonCount).text =
            String.format(
                CommonUtils.getAppStringRes(R.string.total_lessons),
                        data.lessons!!.size
                    )
        addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.detailText))
        addOnClickListener(containerView.findViewById<AppCompatImageView>(R.id.detailArrow))
    }
}

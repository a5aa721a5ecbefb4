/*
 * Fills the course rating card from a CourseScoreResponse: the member's own rating when one
 * exists, the average score, and five bars giving each star level's share of all raters. It also
 * decides whether the add-appraise button shows, tints both appraise buttons with the cached
 * coterie theme colour when one exists, and registers those two buttons through addOnClickListener
 * so their taps are handled outside this holder.
 */
package com.renrorel.german.ui.course

import com.renrorel.german.R as ViewIds
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.course.model.CourseScoreResponse
import com.renrorel.german.widget.punch.RatingBar
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.item_course_detail_score)
class ScoreItemHolder(
    containerView: View
) :
    MoreViewHolder<CourseScoreResponse>(containerView) {
    @MoreInject("identifier")
    private var identifier = ""
    override fun bindData(data: CourseScoreResponse, payloads: List<Any>) {

        // With a member rating, the star mark is score times 20, so a score of 4 gives 80;
        // touchAble is set to false on the bar.
        data.memberRating?.let {
            containerView.findViewById<ConstraintLayout>(ViewIds.id.myAppraiseInfo).setVisible(true)
            containerView.findViewById<RatingBar>(ViewIds.id.ratingBar).starMark = it.score.toDouble() * 20
            containerView.findViewById<RatingBar>(ViewIds.id.ratingBar).touchAble = false

            containerView.findViewById<AppCompatTextView>(ViewIds.id.tvContent).text = it.comment
        } ?: let {
            containerView.findViewById<ConstraintLayout>(ViewIds.id.myAppraiseInfo).setVisible(false)
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.id.tvScore).text = data.averageScore
        // toFloat keeps the division from being integer division, which would give 0 for every bar
        // short of the whole headcount; 3 of 8 raters gives 37.5, truncated to 37.
        containerView.findViewById<ProgressBar>(ViewIds.id.progressBar5).progress =
            ((data.count5.toFloat() / data.headcount) * 100).toInt()
        containerView.findViewById<ProgressBar>(ViewIds.id.progressBar4).progress =
            ((data.count4.toFloat() / data.headcount) * 100).toInt()
        containerView.findViewById<ProgressBar>(ViewIds.id.progressBar3).progress =
            ((data.count3.toFloat() / data.headcount) * 100).toInt()
        containerView.findViewById<ProgressBar>(ViewIds.id.progressBar2).progress =
            ((data.count2.toFloat() / data.headcount) * 100).toInt()
        containerView.findViewById<ProgressBar>(ViewIds.id.progressBar1).progress =
            ((data.count1.toFloat() / data.headcount) * 100).toInt()


        // The add button shows only when showRatingBtn is true and the member has not rated yet.
        containerView.findViewById<AppCompatTextView>(ViewIds.id.addAppraise)
            .setVisible(data.showRatingBtn && data.memberRating == null)



        // The tint is applied only when the coterie, its space and its theme_color are all
        // non-null for this identifier.
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.let {

            containerView.findViewById<AppCompatTextView>(ViewIds.id.addAppraise)
                .setTextColor(it.color())
            containerView.findViewById<AppCompatTextView>(ViewIds.id.editAppraise)
                .setTextColor(it.color())

        }
        // Both buttons are registered again on every bind.
        addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.editAppraise))
        addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.addAppraise))
    }
}

/*
 * Binds a SubjectRank row. It shows the user count, tints a rank icon, and then uses subjectMode
 * to choose whether the rank layout, its icon and the sort label are visible. It also stores the
 * data as the layout's tag and registers that layout for clicks, so a click handler can read which
 * rank was tapped. setRankText turns the sort value into a localized label.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.PorterDuff
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.SubjectMode
import com.renrorel.german.model.SubjectSort
import com.werb.library.MoreViewHolder

class SubjectRankHolder(containerView: View) : MoreViewHolder<SubjectRank>(containerView) {

    override fun bindData(data: SubjectRank, payloads: List<Any>) {
        // The drawable is fetched on each bind. If it is null, the icon background is not changed.
        val drawable = ContextCompat.getDrawable(MyApp.instance, R.drawable.default_rank)
        containerView.findViewById<AppCompatTextView>(ViewIds.userCount).text = data.text
        if (drawable != null) {
            // In calendarlist mode the icon takes the fixed color_858585 resource. Every other
            // mode uses data.color.
            val color = if (data.subjectMode == SubjectMode.calendarlist) {
                containerView.context.color(R.color.color_858585)
            } else {
                data.color
            }
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            containerView.findViewById<AppCompatImageView>(ViewIds.defaultRank).background = drawable
        }
        // The tag lets the click handler get the SubjectRank back from the clicked view.
        containerView.findViewById<LinearLayout>(ViewIds.comment_rank_layout).tag = data
        addOnClickListener(containerView.findViewById<LinearLayout>(R.id.comment_rank_layout))
        when (data.subjectMode) {
            SubjectMode.unvisiable -> {
                // Inside this branch the mode is always unvisiable, so the condition always yields
                // GONE.
                containerView.findViewById<LinearLayout>(ViewIds.comment_rank_layout).visibility = if (data.subjectMode != SubjectMode.unvisiable) View.VISIBLE else View.GONE
            }
            // Text only: the layout is shown, the icon is hidden, and the sort label is set.
            SubjectMode.onlytext -> {
                containerView.findViewById<LinearLayout>(ViewIds.comment_rank_layout).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(ViewIds.defaultRank).visibility = View.GONE
                setRankText(data.sort)
            }
            // Only this mode also colors the label with data.color. Other modes keep whatever text
            // color the label already has.
            SubjectMode.showpop -> {
                containerView.findViewById<LinearLayout>(ViewIds.comment_rank_layout).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(ViewIds.defaultRank).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(ViewIds.rankSoft).setTextColor(data.color)
                setRankText(data.sort)
            }
            // The layout and icon are shown; the icon tint here is the grey chosen above.
            SubjectMode.calendarlist -> {
                containerView.findViewById<LinearLayout>(ViewIds.comment_rank_layout).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(ViewIds.defaultRank).visibility = View.VISIBLE
                setRankText(data.sort)
            }
            else -> {
            }
        }

    }

     /**
      * Maps each listed SubjectSort to its string resource on rankSoft. Any other value leaves the
      * label's current text as it is.
      */
     private fun setRankText(sort: SubjectSort) {
        when (sort) {
            SubjectSort.normal -> {
                containerView.findViewById<AppCompatTextView>(R.id.rankSoft).text = MyApp.instance.string(R.string.default_rank)
            }
            SubjectSort.like -> {
                containerView.findViewById<AppCompatTextView>(R.id.rankSoft).text = MyApp.instance.string(R.string.like_rank)
            }
            SubjectSort.score -> {
                containerView.findViewById<AppCompatTextView>(R.id.rankSoft).text = MyApp.instance.string(R.string.score_rank)
            }
            SubjectSort.created_at -> {
                containerView.findViewById<AppCompatTextView>(R.id.rankSoft).text = MyApp.instance.string(R.string.time_rank)
            }
            SubjectSort.get_all -> {
                containerView.findViewById<AppCompatTextView>(R.id.rankSoft).text = MyApp.instance.string(R.string.punch_calendar_get_all)
            }
            SubjectSort.punch_day -> {
                containerView.findViewById<AppCompatTextView>(R.id.rankSoft).text = MyApp.instance.string(R.string.punch_day_rank)
            }
            SubjectSort.join_time -> {
                containerView.findViewById<AppCompatTextView>(R.id.rankSoft).text = MyApp.instance.string(R.string.join_time_rank)
            }
            else -> {
            }
        }
    }

}

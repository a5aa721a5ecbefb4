/*
 * Binds a TopicActivity into the punch topic card laid out by layout_view_punch2topic. The card
 * shows a title, a description that appears only when present, and a formatted check-in count, and
 * both PunchCheckView blocks are hidden. The bound item is stored as the tag of the four action
 * rows and of the root view. Each of these views is then registered through addOnClickListener, so
 * a click handler can read the current TopicActivity back from the clicked view's tag.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.TopicActivity
import com.renrorel.german.widget.punch.PunchCheckView
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch2topic)
class PunchTopicHolder(containerView: View) : MoreViewHolder<TopicActivity>(containerView) {

    @MoreInject("identifier")
    private var identifier: String = ""

    init {
        (containerView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The top margin is forced to zero once, at construction. The cast requires the root
            // view's layoutParams to be MarginLayoutParams, and it throws otherwise.
            topMargin = containerView.context.dp2px(0F)
        }
    }

    /**
     * The description view is hidden when desc is null, empty, or only whitespace, for example "
     * ".
     */
    override fun bindData(data: TopicActivity, payloads: List<Any>) {
        (a(R.id.punch_title) as AppCompatTextView).text = data.title
        (a(R.id.punch_desc) as AppCompatTextView).text = data.desc
        (a(R.id.punch_desc) as AppCompatTextView).setVisible(!data.desc.isNullOrBlank())
        (a(R.id.punch_user_count) as AppCompatTextView).text =
            containerView.context.string(R.string.punch_user_count).format(data.check_ins_count)
        (a(R.id.punchLayout) as PunchCheckView).setVisible(false)
        (a(R.id.floatPunchLayout) as PunchCheckView).setVisible(false)

        (a(R.id.punch_calendar_layout) as LinearLayout).tag = data
        (a(R.id.punch_setting_layout) as LinearLayout).tag = data
        (a(R.id.punch_topic_layout) as LinearLayout).tag = data
        (a(R.id.punch_rank_layout) as LinearLayout).tag = data
        containerView.tag = data

        // The tags are refreshed just above on every bind, so a recycled row's listener sees the
        // new item rather than the previous one.
        addOnClickListener(a(R.id.punch_calendar_layout) as LinearLayout)
        addOnClickListener(a(R.id.punch_setting_layout) as LinearLayout)
        addOnClickListener(a(R.id.punch_topic_layout) as LinearLayout)
        addOnClickListener(a(R.id.punch_rank_layout) as LinearLayout)
        addOnClickListener(containerView)
    }
}

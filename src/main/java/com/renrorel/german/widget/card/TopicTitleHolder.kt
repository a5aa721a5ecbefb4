/*
 * Shows a topic title row by copying TopicTitle.title into the title text view; there is no other
 * state and no click handling.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.TopicTitle
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.holder_topic_title)
class TopicTitleHolder(containerView: View) : MoreViewHolder<TopicTitle>(containerView) {

    override fun bindData(data: TopicTitle, payloads: List<Any>) {
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.title).text = data.title
    }
}

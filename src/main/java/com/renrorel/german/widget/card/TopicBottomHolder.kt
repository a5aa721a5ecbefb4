/*
 * Shows a topic's partition name through a format string resource and sends taps on the row to the
 * adapter's click listener.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.Topic
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

/**
 * Last row of a topic's body in the detail screen (layout_topic_bottom): names the area the topic
 * was posted to. A tap goes to the screen's bottom listener (the preview dialog for visitors).
 */
class TopicBottomHolder(containerView: View) : MoreViewHolder<Topic>(containerView) {

    @MoreInject("identifier")
    private var coterieIdentifier: String = ""

    override fun bindData(data: Topic, payloads: List<Any>) {
        val partitionInfo = containerView.findViewById<EmojiAppCompatTextView>(R.id.partitionInfo)
        val partitionName = data.partition?.name
        // A null partition and an empty name both hide the line.
        if (partitionName.isNullOrEmpty()) {
            partitionInfo.visibility = View.GONE
        } else {
            partitionInfo.visibility = View.VISIBLE
            // The name fills the placeholder of the localized punch_partition_info template.
            partitionInfo.text = String.format(containerView.context.string(R.string.punch_partition_info), partitionName)
        }
        // The row stays clickable even when the partition line is hidden.
        addOnClickListener(containerView)
    }
}

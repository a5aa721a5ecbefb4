package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.Ids.ViewIds
import com.renrorel.german.R
import com.renrorel.german.model.TopicTitle
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.holder_topic_title)
class TopicTitleHolder(containerView: View) : c_2<TopicTitle>(containerView) {

    /**
     * Only the title text is set here. The rest of the layout stays as inflated.
     */
    override fun a(data: TopicTitle, payloads: List<Any>) {
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.title).text = data.title
    }
}

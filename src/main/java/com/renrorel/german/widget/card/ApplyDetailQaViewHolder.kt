/*
 * Renders one question-and-answer pair from an application detail message. Each text view is
 * hidden when its string is empty and is shown with that string otherwise.
 */
package com.renrorel.german.widget.card

import android.view.View

import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.widget.SpreadTextView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_qa_item)
class ApplyDetailQaViewHolder(containerView: View) : MoreViewHolder<ApplyDetailQa>(containerView) {
    override fun bindData(data: ApplyDetailQa, payloads: List<Any>) {
        // Both branches set visibility, so a view reused for another item never keeps a stale GONE
        // or VISIBLE state. An empty question leaves only the answer showing.
        if (data.question.isEmpty()) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.question).visibility = View.GONE
        } else {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.question).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.question).text = data.question
        }
        if (data.answer.isEmpty()) {
            containerView.findViewById<SpreadTextView>(R.id.answer).visibility = View.GONE
        } else {
            containerView.findViewById<SpreadTextView>(R.id.answer).visibility = View.VISIBLE
            containerView.findViewById<SpreadTextView>(R.id.answer).text = data.answer
        }
    }
}

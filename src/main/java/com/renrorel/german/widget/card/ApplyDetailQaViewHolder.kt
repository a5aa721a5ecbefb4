package com.renrorel.german.widget.card

import android.view.View

import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.AppResources.ViewIds
import com.renrorel.german.widget.SpreadTextView
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_apply_detail_message_qa_item)
class ApplyDetailQaViewHolder(containerView: View) : c_2<ApplyDetailQa>(containerView) {
    override fun a(data: ApplyDetailQa, payloads: List<Any>) {
        // Question and answer are each hidden when empty and shown again otherwise, because a
        // recycled row may have hidden them for an earlier item.
        if (data.question.isEmpty()) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.question).visibility = View.GONE
        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.question).visibility = View.VISIBLE
            a().findViewById<EmojiAppCompatTextView>(ViewIds.question).text = data.question
        }
        if (data.answer.isEmpty()) {
            a().findViewById<SpreadTextView>(ViewIds.answer).visibility = View.GONE
        } else {
            a().findViewById<SpreadTextView>(ViewIds.answer).visibility = View.VISIBLE
            a().findViewById<SpreadTextView>(ViewIds.answer).text = data.answer
        }
    }
}

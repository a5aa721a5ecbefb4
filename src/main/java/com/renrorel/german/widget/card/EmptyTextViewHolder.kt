package com.renrorel.german.widget.card

import android.text.Html
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.ViewIds
import com.renrorel.german.model.EmptyText
import com.werb.library.c_2

class EmptyTextViewHolder(containerView: View) : c_2<EmptyText>(containerView) {

    override fun a(data: EmptyText, payloads: List<Any>) {

        // The text is parsed as HTML, so markup in it is rendered and plain '<' or '&' characters
        // must be escaped.
        a().findViewById<EmojiAppCompatTextView>(ViewIds.emptyText).text = Html.fromHtml(data.text)
    }

}

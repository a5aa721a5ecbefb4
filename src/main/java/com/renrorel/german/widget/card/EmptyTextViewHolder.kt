/*
 * Binds an empty-state message whose text is parsed as HTML, so tags in it render as styling in
 * the emoji-capable text view.
 */
package com.renrorel.german.widget.card

import android.text.Html
import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.EmptyText
import com.werb.library.MoreViewHolder

class EmptyTextViewHolder(containerView: View) : MoreViewHolder<EmptyText>(containerView) {

    override fun bindData(data: EmptyText, payloads: List<Any>) {

        containerView.findViewById<EmojiAppCompatTextView>(R.id.emptyText).text = Html.fromHtml(data.text)
    }

}

/*
 * Binds one list entry. The marker matches the list type: ordered entries show a numbered text
 * view, and unordered entries show a bullet image. The item text is rendered as rich text in the
 * content colour.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.model.ListItem
import com.renrorel.german.model.ListType
import com.renrorel.german.ui.common.RichTextConverter.buildRichText
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class ListCell(containerView: View) : MoreViewHolder<ListItem>(containerView) {
    /**
     * Filled in by the adapter library under the key "identifier" and passed to buildRichText as
     * its first argument.
     */
    @MoreInject("identifier")
    private var prefix: String = ""

    override fun bindData(data: ListItem, payloads: List<Any>) {
        when (data.type) {
            ListType.OL -> {
                containerView.findViewById<AppCompatTextView>(ViewIds.olIndex).visibility = View.VISIBLE
                containerView.findViewById<AppCompatImageView>(ViewIds.ulIndex).visibility = View.GONE
                // The index is zero-based, so index 0 shows "1. ".
                containerView.findViewById<AppCompatTextView>(ViewIds.olIndex).text = "${data.index + 1}. "
            }
            // The number view is hidden here because a reused holder may last have shown an
            // ordered entry.
            ListType.UL -> {
                containerView.findViewById<AppCompatImageView>(ViewIds.ulIndex).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(ViewIds.olIndex).visibility = View.GONE
            }
        }
        containerView.findViewById<AppCompatTextView>(ViewIds.list).text =
            buildRichText(prefix, data.text, containerView.context.color(R.color.colorContentText), enableSpannable = true)
    }
}

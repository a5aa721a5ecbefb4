/*
 * Binds one ordered or unordered list item to a row. It shows a number or a bullet marker and
 * renders the item text as rich text, coloured by the coterie found under the injected identifier.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.model.ListItem
import com.renrorel.german.model.ListType
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.CopyPopupWindow
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_topic_list)
class TopicListViewHolder(containerView: View) : MoreViewHolder<ListItem>(containerView) {
    private val pop: CopyPopupWindow by lazy { CopyPopupWindow(containerView.context) }
    /**
     * Injected key used both to build the rich text and to look up the coterie in
     * SingleCoterieCache.
     */
    @MoreInject("identifier")
    private var identifier = ""

    override fun bindData(data: ListItem, payloads: List<Any>) {
        when (data.type) {
            ListType.OL -> {
                itemView.findViewById<AppCompatTextView>(ViewIds.olIndex).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(ViewIds.ulIndex).visibility = View.GONE
                // index is zero-based, so the first item shows "1. ".
                itemView.findViewById<AppCompatTextView>(ViewIds.olIndex).text = "${data.index + 1}. "
            }
            ListType.UL -> {
                itemView.findViewById<AppCompatImageView>(ViewIds.ulIndex).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(ViewIds.olIndex).visibility = View.GONE
            }
            else -> {

            }
        }
        // The rich text is set first in the accent colour, and replaced when the cached coterie has
        // a theme colour.
        itemView.findViewById<ClickTextView>(ViewIds.content).text =
            RichTextConverter.buildRichText(identifier, data.text, itemView.context.color(R.color.colorAccent))
        // The theme colour is stored without a leading '#', so "ff6600" is parsed as "#ff6600"; a
        // malformed value makes Color.parseColor throw IllegalArgumentException.
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.let { space ->
            space.theme_color?.element_color?.let {
                val span = RichTextConverter.buildRichText(space.identifier, data.text, Color.parseColor("#$it"))
                itemView.findViewById<ClickTextView>(ViewIds.content).text = span
            }
        }
    }
}

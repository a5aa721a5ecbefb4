/*
 * Binds a label to a title row and an area line, then stores the label as the view's tag and
 * registers both click and long-click listeners. Names containing <em> go through TextHighlighter.
 * The highlight colour is the cached space's theme colour, or else the view's current text colour.
 * Other names get a leading "#" unless they already contain one.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.widget.card.TextHighlighter
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class LabelTitleHolder(containerView: View) : MoreViewHolder<com.renrorel.german.model.Label>(containerView) {
    @MoreInject("identifier")
    private var spaceId: String = ""

    override fun bindData(data: com.renrorel.german.model.Label, payloads: List<Any>) {

        val text: String = data.name
        // the name carries <em> highlight markup
        if (data.name.contains("<em>")) {
            val coterie = SingleCoterieCache.getCoterie(spaceId)?.space
            coterie?.theme_color?.let {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText).text = TextHighlighter.highlight(data.name, it.color(), true)
            } ?: run {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText).apply { this.text = TextHighlighter.highlight(data.name, currentTextColor, true) }
            }
        } else if (text.contains("#")) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText).text = text
        } else {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText).text = "#" + text
        }

        data.partition?.let {
            containerView.findViewById<AppCompatTextView>(R.id.areaInfo).visibility = View.VISIBLE
            // The partition name is placed into the areaInfo format string.
            containerView.findViewById<AppCompatTextView>(R.id.areaInfo).text = String.format(MyApp.instance.string(R.string.areaInfo), it.name)
        } ?: kotlin.run {
            // INVISIBLE rather than GONE keeps the area line's space in the layout when there is
            // no partition.
            containerView.findViewById<AppCompatTextView>(R.id.areaInfo).visibility = View.INVISIBLE
        }

        containerView.tag = data
        addOnClickListener(containerView)
        addOnLongClickListener(containerView)
    }
}

package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getString3
import com.renrorel.german.utils.TextHighlighter
import com.werb.library.b.a_2
import com.werb.library.c_2

class LabelTitleHolder(containerView: View) : c_2<com.renrorel.german.model.Label>(containerView) {
    @a_2("identifier")
    private var spaceId: String = ""

    override fun a(data: com.renrorel.german.model.Label, payloads: List<Any>) {

        val text: String = data.name
        // the name carries <em> highlight markup
        if (data.name.contains("<em>")) {
            val coterie = SingleCoterieCache.getCoterie(spaceId)?.space
            coterie?.theme_color?.let {
                a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = TextHighlighter.highlight(data.name, it.color(), true)
            }
        } else if (text.contains("#")) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = text
        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText).text = "#" + text
        }

        data.partition?.let {
            a().findViewById<AppCompatTextView>(ViewIds.areaInfo).visibility = View.VISIBLE
            a().findViewById<AppCompatTextView>(ViewIds.areaInfo).text = String.format(getString3(MyApp.appContext(), R.string.areaInfo), it.name)
        } ?: kotlin.run {
            // INVISIBLE keeps the row's space reserved, so titles with and without a partition
            // line up.
            a().findViewById<AppCompatTextView>(ViewIds.areaInfo).visibility = View.INVISIBLE
        }

        a().tag = data
        b(a())
        c(a())
    }
}

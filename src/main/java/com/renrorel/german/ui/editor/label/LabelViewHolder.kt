/*
 * A Label binds by formatting its name into label_item_name and taking the text colour from
 * isClicked. The coterie identifier, injected by the adapter, is what themeColor uses to find the
 * space's colour in SingleCoterieCache.
 */
package com.renrorel.german.ui.editor.label

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.Label
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import com.werb.library.link.LayoutID

/**
 * A label chip of the editors' label row: "#name", drawn in the space's theme colour while the
 * label is chosen (Label.isClicked). A tap goes to the registration's click listener.
 */
@LayoutID(R.layout.layout_add_labels_default_item)
class LabelViewHolder(view: View) : MoreViewHolder<Label>(view) {
    /**
     * MoreInject fills this under the key "identifier"; themeColor looks the coterie up by it.
     */
    @MoreInject("identifier")
    private var identifier: String = ""

    override fun bindData(data: Label, payloads: List<Any>) {
        val textView = itemView.findViewById<AppCompatTextView>(R.id.text)
        textView.text = String.format(itemView.context.string(R.string.label_item_name), data.name)
        textView.setTextColor(if (data.isClicked) themeColor() else MyApp.instance.color(R.color.colorTitleTextLevel1))
        addOnClickListener(itemView)
    }

    /**
     * Falls back to colorAccent when the coterie is not cached or when any link of the space,
     * theme_color and color chain gives null.
     */
    private fun themeColor(): Int =
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()
            ?: MyApp.instance.color(R.color.colorAccent)
}

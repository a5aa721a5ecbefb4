/*
 * Holds one CardData and shows a single text line for it: the page title, or the address when the
 * page has no title. getData returns null until setData has been called, and the card keeps no
 * other state.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView

/**
 * A link card block of the rich editor: the parsed page (title, summary, site, thumbnail) of a
 * pasted address. The topic html writes it as a `msp-card` (AbsEditorActivity.appendCardHtml).
 */
class KoalaCardView(context: Context) : FrameLayout(context), EditorItem {

    /** The parsed page a card shows. */
    data class CardData(
        var url: String = "",
        var type: String? = null,
        var title: String? = null,
        var shortDesc: String? = null,
        var localPath: String? = null,
        var sitename: String? = null,
        var thumbnail: String? = null
    )

    private var data: CardData? = null
    private val titleView = AppCompatTextView(context)

    init {
        addView(titleView)
    }

    fun getData(): CardData? = data

    fun setData(data: CardData) {
        this.data = data
        titleView.text = data.title ?: data.url
    }
}

/*
 * Binds a Select item into a row. Its title goes into the text view, its select flag sets the icon
 * state, and the whole row is registered for click handling.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.setSelectState
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_select_view_holder.*

@LayoutID(R.layout.layout_select_view_holder)
class SelectViewHolder(containerView: View) : MoreViewHolder<Select>(containerView) {

    override fun bindData(data: Select, payloads: List<Any>) {
        text.text = data.title
        icon.setSelectState(data.select)
        addOnClickListener(containerView)
    }
}

package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.setSelectState
import com.werb.library.c_2
import com.werb.library.d.a_2
import kotlinx.android.synthetic.main.layout_select_view_holder.*

@a_2(a = R.layout.layout_select_view_holder)
class SelectViewHolder(containerView: View) : c_2<Select>(containerView) {

    // Whole item is clickable through b; title and selection icon come straight from the data.
    override fun a(data: Select, payloads: List<Any>) {
        text.text = data.title
        icon.setSelectState(data.select)
        b(containerView)
    }
}

package com.renrorel.german.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.api.response.EmptyNotePunch
import com.renrorel.german.extension.setVisible
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_empty_note_punch_layout)
class EmptyNotePunchViewHolder(containerView: View) : c_2<EmptyNotePunch>(containerView) {

    override fun a(data: EmptyNotePunch, payloads: List<Any>) {
        // Always shown; the bound data is not read, so the row only serves as an empty-state
        // placeholder.
        a().findViewById<LinearLayout>(ViewIds.default_punch_layout).setVisible(true)
    }
}

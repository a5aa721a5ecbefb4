package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.c_2
import com.werb.library.d.a_2

/**
 * Divider row with a fixed layout; the Short data carries nothing and binding does nothing.
 */
@a_2(a = R.layout.layout_apply_detail_message_divider_item)
class DividerViewHolder(containerView: View) : c_2<Short>(containerView) {

    override fun a(data: Short, payloads: List<Any>) {
    }
}

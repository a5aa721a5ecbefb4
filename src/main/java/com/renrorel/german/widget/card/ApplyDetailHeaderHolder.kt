package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.c_2

/**
 * The Byte data type carries nothing. It only lets this header be placed in the list.
 */
@com.werb.library.d.a_2(a = R.layout.layout_apply_detail_message_header_item)
class ApplyDetailHeaderHolder(containerView: View) : c_2<Byte>(containerView) {
    override fun a(data: Byte, payloads: List<Any>) {
        // The header layout is static; nothing to bind.
    }
}

package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_apply_detail_message_footer_item)
class ApplyDetailFooterHolder(containerView: View) : c_2<Int>(containerView) {
    /**
     * The Int item is ignored. This holder exists only so the footer layout occupies a list
     * position.
     */
    override fun a(data: Int, payloads: List<Any>) {
        // The footer layout is static; nothing to bind.
    }

}

package com.renrorel.german.widget.card

import android.view.View

import com.renrorel.german.R
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_view_punch_sub_more)
class MoreAttachmentHolder constructor(containerView: View) : c_2<Any>(containerView) {

    /**
     * Sized as an itemSize square like the other attachment cells. It binds nothing from its data.
     */
    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun a(data: Any, payloads: List<Any>) {

    }
}

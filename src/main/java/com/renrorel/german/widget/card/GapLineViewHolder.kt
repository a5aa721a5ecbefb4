package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_gap_line)
class GapLineViewHolder(containerView: View) :
    c_2<GapLine>(containerView) {
    override fun bindData(data: GapLine, payloads: List<Any>) {
        // Only the left padding comes from the item, so the line is indented by data.margin
        // pixels.
        containerView.setPadding(data.margin, 0, 0, 0)
    }
}

/*
 * Binds a GapLine divider by setting the item view's left padding to data.margin and zero on the
 * other three sides.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_gap_line)
class GapLineViewHolder(containerView: View) :
    MoreViewHolder<GapLine>(containerView) {
    override fun bindData(data: GapLine, payloads: List<Any>) {
        containerView.setPadding(data.margin, 0, 0, 0)
    }
}

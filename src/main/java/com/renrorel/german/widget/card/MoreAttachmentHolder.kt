/*
 * Square cell of side itemSize, inflated from layout_view_punch_sub_more; it accepts any item type
 * and binds nothing.
 */
package com.renrorel.german.widget.card

import android.view.View

import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_more)
class MoreAttachmentHolder constructor(containerView: View) : MoreViewHolder<Any>(containerView) {

    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun bindData(data: Any, payloads: List<Any>) {

    }
}

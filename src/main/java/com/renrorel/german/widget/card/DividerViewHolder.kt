/*
 * Shows a fixed divider row from its annotated layout; bindData ignores its Short item and changes
 * nothing.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_divider_item)
class DividerViewHolder(containerView: View) : MoreViewHolder<Short>(containerView) {

    override fun bindData(data: Short, payloads: List<Any>) {
    }
}

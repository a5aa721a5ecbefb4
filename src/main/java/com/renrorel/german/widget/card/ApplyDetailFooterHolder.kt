/*
 * Holder for the footer row of an apply-detail message list; it is bound with an Int, but its
 * layout shows nothing that depends on it.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_footer_item)
class ApplyDetailFooterHolder(containerView: View) : MoreViewHolder<Int>(containerView) {
    override fun bindData(data: Int, payloads: List<Any>) {
        // The footer layout is static; nothing to bind.
    }

}

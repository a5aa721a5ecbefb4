/*
 * Binds a fixed header row in a list; the Byte item is ignored, so the layout named in @LayoutID
 * shows unchanged.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_header_item)
class ApplyDetailHeaderHolder(containerView: View) : MoreViewHolder<Byte>(containerView) {
    override fun bindData(data: Byte, payloads: List<Any>) {
        // The header layout is static; nothing to bind.
    }
}

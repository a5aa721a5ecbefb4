/*
 * Binds a reply row whose String item is unused: only its button is registered for click
 * callbacks, so the reaction lives in the adapter's click listener.
 */
package com.renrorel.german.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_apply_detail_message_reply_item)
class ApplyDetailReplyViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {
    override fun bindData(data: String, payloads: List<Any>) {
        addOnClickListener(containerView.findViewById<AppCompatTextView>(R.id.button))
    }
}

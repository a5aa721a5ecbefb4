/*
 * Shows a ready-made creation-time string in the createdTime text view of the
 * layout_space_desc_create_time row, with no formatting or parsing of its own.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_space_desc_create_time)
class CreatedTimeViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {

    override fun bindData(data: String, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(R.id.createdTime)
                .text = data
    }
}

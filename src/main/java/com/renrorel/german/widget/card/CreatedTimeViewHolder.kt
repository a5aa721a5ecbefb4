package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_space_desc_create_time)
class CreatedTimeViewHolder(containerView: View) : c_2<String>(containerView) {

    /**
     * The item is a ready-made string and is shown as is, without formatting.
     */
    override fun a(data: String, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(R.id.createdTime)
                .text = data
    }
}

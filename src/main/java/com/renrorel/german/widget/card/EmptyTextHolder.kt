/*
 * Binds a single string into the layout's empty_text view; the holder keeps no state, so each bind
 * simply overwrites the previous text.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder

class EmptyTextHolder(containerView: View) : MoreViewHolder<String>(containerView) {
    override fun bindData(data: String, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.empty_text).text = data
    }
}

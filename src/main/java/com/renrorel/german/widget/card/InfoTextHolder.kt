/*
 * Shows a plain String item unchanged in a single text view, with no click listener attached.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder

class InfoTextHolder(containerView: View) : MoreViewHolder<String>(containerView) {
    override fun bindData(data: String, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.info).text = data
    }
}

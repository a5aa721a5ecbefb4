package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.c_2

class EmptyTextHolder(containerView: View) : c_2<String>(containerView) {
    override fun a(data: String, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.empty_text).text = data
    }
}

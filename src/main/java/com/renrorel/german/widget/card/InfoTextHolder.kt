package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.ViewIds
import com.werb.library.c_2

class InfoTextHolder(containerView: View) : c_2<String>(containerView) {
    override fun a(data: String, payloads: List<Any>) {
        // The string is shown as given, with no formatting.
        a().findViewById<AppCompatTextView>(ViewIds.info).text = data
    }
}

package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.werb.library.c_2
import com.werb.library.d.a_2

/**
 * 左边点文字展示。
 */
@a_2(a = R.layout.layout_image_and_text)
class DotTextViewHolder(containerView: View) : c_2<DotText>(containerView) {

    override fun a(data: DotText, payloads: List<Any>) {

        // Uses setText directly, so the value may be a string resource id or text depending on the
        // DotText type.
        a().findViewById<AppCompatTextView>(ViewIds.text).setText(data.text)
    }

}

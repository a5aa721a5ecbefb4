/*
 * Binds a single text row: each bind copies the model's text into the layout's text view and
 * changes nothing else.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

/**
 * 左边点文字展示。
 */
@LayoutID(R.layout.layout_image_and_text)
class DotTextViewHolder(containerView: View) : MoreViewHolder<DotText>(containerView) {

    override fun bindData(data: DotText, payloads: List<Any>) {

        containerView.findViewById<AppCompatTextView>(R.id.text).setText(data.text)
    }

}

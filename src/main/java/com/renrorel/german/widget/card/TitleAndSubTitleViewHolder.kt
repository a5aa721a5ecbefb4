package com.renrorel.german.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_title_and_subtitle)
class TitleAndSubTitleViewHolder(containerView: View) : c_2<TitleAndSubTitle>(containerView) {

    /**
     * Payloads are not checked, so a partial update rebinds both texts in full.
     */
    override fun a(data: TitleAndSubTitle, payloads: List<Any>) {
        a().findViewById<AppCompatTextView>(R.id.title).text = data.title
        a().findViewById<AppCompatTextView>(R.id.subTitle).text = data.subTitle
        // Registers the whole row for the adapter's click handling on every bind.
        b(a())
    }
}

/*
 * Shows a TitleAndSubTitle's title and subtitle in two text views and registers the whole item as
 * clickable. Payloads are ignored, so every bind is a full bind.
 */
package com.renrorel.german.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_title_and_subtitle)
class TitleAndSubTitleViewHolder(containerView: View) : MoreViewHolder<TitleAndSubTitle>(containerView) {

    override fun bindData(data: TitleAndSubTitle, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.title).text = data.title
        containerView.findViewById<AppCompatTextView>(R.id.subTitle).text = data.subTitle
        addOnClickListener(containerView)
    }
}

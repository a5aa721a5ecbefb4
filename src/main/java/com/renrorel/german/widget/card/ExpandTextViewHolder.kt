package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.ViewIds
import com.renrorel.german.model.TitleColor
import com.werb.library.c_2

class ExpandTextViewHolder(containerView: View) : c_2<TitleColor>(containerView) {

    override fun a(data: TitleColor, payloads: List<Any>) {
        // A null color leaves the previous text color in place, so a recycled row can keep the
        // color of an earlier item.
        data.color?.let {
            a().findViewById<AppCompatTextView>(ViewIds.expandText).setTextColor(it)
        }
        a().findViewById<AppCompatTextView>(ViewIds.expandText).text = data.title
        b(a())
    }

}

/*
 * Binds a clickable title row: it sets the text and, only when the model has a color, the text
 * color, then registers the whole row for the adapter's clicks.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.TitleColor
import com.werb.library.MoreViewHolder

class ExpandTextViewHolder(containerView: View) : MoreViewHolder<TitleColor>(containerView) {

    override fun bindData(data: TitleColor, payloads: List<Any>) {
        // A null color leaves the view's current text color unchanged.
        data.color?.let {
            containerView.findViewById<AppCompatTextView>(R.id.expandText).setTextColor(it)
        }
        containerView.findViewById<AppCompatTextView>(R.id.expandText).text = data.title
        addOnClickListener(containerView)
    }

}

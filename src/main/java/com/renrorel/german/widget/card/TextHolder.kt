/*
 * Renders one String as a tappable text row, styling it by comparing the text with the localized
 * delete and cancel strings. The text picks the color and vertical padding, and an empty string
 * collapses the row to zero height.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.werb.library.MoreViewHolder

class TextHolder(containerView: View) : MoreViewHolder<String>(containerView) {

    private val textView = containerView.findViewById<AppCompatTextView>(ViewIds.text)
    override fun bindData(data: String, payloads: List<Any>) {
        textView.tag = data
        textView.text = data
        val context = itemView.context
        when {
            // Delete uses contains, so any label that includes the delete word gets the accent
            // color. Cancel needs an exact match.
            data.contains(context.string(R.string.delete)) -> {
                textView.setTextColor(context.color(R.color.colorAccent))
            }
            data == context.string(R.string.cancel) -> {
                textView.setTextColor(context.color(R.color.color_758C94))
            }
            else -> {
                textView.setTextColor(context.color(R.color.colorTitleTextLevel1))
            }
        }
        val padding15 = context.dp2px(15.0f)
        val padding10 = context.dp2px(10.0f)
        // Cancel gets 15dp top and bottom padding and every other label gets 10dp, so with the
        // coloring above the cancel row is styled apart from the rest.
        if (data == context.string(R.string.cancel)) {
            textView.setPadding(0, padding15, 0, padding15)
        } else {
            textView.setPadding(0, padding10, 0, padding10)
        }

        // An empty string keeps the row bound but takes no space. The height is reset to
        // WRAP_CONTENT otherwise, because a recycled holder may carry zero.
        if (data.isEmpty()) {
            containerView.layoutParams.height = 0
        } else {
            containerView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        addOnClickListener(textView)
    }

}

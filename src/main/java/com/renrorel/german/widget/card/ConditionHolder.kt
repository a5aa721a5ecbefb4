/*
 * Binds a Condition2 to a one-line title row. An empty title shows the please_choice prompt in the
 * accent color; any other title shows in the assist text color.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_condition2)
class ConditionHolder(containerView: View) : MoreViewHolder<Condition2>(containerView) {
    override fun bindData(data: Condition2, payloads: List<Any>) {

        if (data.title.isEmpty()) {
            containerView.findViewById<AppCompatTextView>(R.id.title).text = string(R.string.please_choice)
            containerView.findViewById<AppCompatTextView>(R.id.title).setTextColor(color(R.color.colorAccent))
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.title).text = data.title
            containerView.findViewById<AppCompatTextView>(R.id.title).setTextColor(color(R.color.colorAssistText))
        }
        // Unchecked rows are shown at 40% opacity and the row view is disabled, while
        // addOnClickListener is still called for every row.
        if (data.check) {
            containerView.findViewById<AppCompatTextView>(R.id.title).alpha = 1.0f
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.title).alpha = 0.4f
        }
        containerView.isEnabled = data.check

        addOnClickListener(containerView)
    }
}

package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getColor3
import com.renrorel.german.extension.getString2
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_condition2)
class ConditionHolder(containerView: View) : c_2<Condition2>(containerView) {
    override fun a(data: Condition2, payloads: List<Any>) {

        // An empty title shows the please_choice prompt in the accent colour. Any other title
        // shows as given in the assist-text colour.
        if (data.title.isEmpty()) {
            a().findViewById<AppCompatTextView>(ViewIds.title).text = getString2(R.string.please_choice)
            a().findViewById<AppCompatTextView>(ViewIds.title).setTextColor(getColor3(R.color.colorAccent))
        } else {
            a().findViewById<AppCompatTextView>(ViewIds.title).text = data.title
            a().findViewById<AppCompatTextView>(ViewIds.title).setTextColor(getColor3(R.color.colorAssistText))
        }
        // An unchecked item is dimmed to 40% and disabled through the root view's isEnabled, while
        // its text stays visible.
        if (data.check) {
            a().findViewById<AppCompatTextView>(ViewIds.title).alpha = 1.0f
        } else {
            a().findViewById<AppCompatTextView>(ViewIds.title).alpha = 0.4f
        }
        a().isEnabled = data.check

        b(a())
    }
}

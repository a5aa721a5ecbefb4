package com.renrorel.german.ui.course

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.getString2
import com.werb.library.c_2

/**
 * Row showing the number of discussion comments. The bound item is the count itself.
 */
@com.werb.library.d.a_2(a = R.layout.layout_discuss_lesson)
class DiscussCountViewHolder(private val containerView: View) :
    c_2<Int>(containerView) {

    override fun a(): View {
        return containerView
    }

    /**
     * The count is formatted into the localized discuss_count template, which is expected to hold
     * one integer placeholder.
     */
    override fun a(count: Int, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.count).text =
            String.format(getString2(R.string.discuss_count), count)
    }
}

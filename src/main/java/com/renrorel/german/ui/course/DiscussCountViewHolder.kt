/*
 * Shows a lesson's discussion count in a list row by formatting the bound integer into the count
 * label with the discuss_count string resource, for example 5 becoming that template filled with
 * 5.
 */
package com.renrorel.german.ui.course

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_discuss_lesson)
class DiscussCountViewHolder(override val containerView: View) :
    MoreViewHolder<Int>(containerView) {

    override fun bindData(count: Int, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.count).text =
            String.format(string(R.string.discuss_count), count)
    }
}

/*
 * Binds a DescNoLimit item. Its title goes into titleText, and the whole item view is registered
 * for click events.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.DescNoLimit
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_no_limit_item)
class DividerCard(containerView: View) : MoreViewHolder<DescNoLimit>(containerView) {

    override fun bindData(data: DescNoLimit, payloads: List<Any>) {
        containerView.findViewById<AppCompatTextView>(R.id.titleText).let {
            it.text = data.title
            // An empty title leaves the text blank, so a hint from resources shows in its place.
            if (data.title.isEmpty()) it.hint = containerView.context.string(R.string.no_active_introduce)
        }
        addOnClickListener(containerView)
    }

}

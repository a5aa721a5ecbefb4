/*
 * Binds the empty placeholder of a punch list: the model's contents are never read, and each bind
 * just makes the default punch layout visible.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.api.response.EmptyNotePunch
import com.renrorel.german.extension.isVisibility as setVisible
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_empty_note_punch_layout)
class EmptyNotePunchViewHolder(containerView: View) : MoreViewHolder<EmptyNotePunch>(containerView) {

    override fun bindData(data: EmptyNotePunch, payloads: List<Any>) {
        containerView.findViewById<LinearLayout>(R.id.default_punch_layout).setVisible(true)
    }
}

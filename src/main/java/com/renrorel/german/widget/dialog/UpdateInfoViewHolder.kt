/*
 * A MoreAdapter row that shows one string of an update notice; the LayoutID annotation picks its
 * layout.
 */
package com.renrorel.german.widget.dialog

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

/** One line of an update notice's texts in [UpdateInfoDialog]. */
@LayoutID(R.layout.layout_update_info_item)
class UpdateInfoViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {

    override fun bindData(data: String, payloads: List<Any>) {
        // Payloads are ignored, so every bind sets the whole text.
        containerView.findViewById<AppCompatTextView>(R.id.updateInfoText).text = data
    }
}

/*
 * Shows an attachment file's name in a list row, copied as is, with no click listener registered.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.AttachmentFile
import com.werb.library.MoreViewHolder

class FileNameHolder(containerView: View) : MoreViewHolder<AttachmentFile>(containerView) {
    private val context = containerView.context

    override fun bindData(data: AttachmentFile, payloads: List<Any>) {
        // The TextView is found by id on each bind rather than cached in a field.
        containerView.findViewById<AppCompatTextView>(R.id.fileName).text = data.filename
    }
}

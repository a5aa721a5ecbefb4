/*
 * Shows an audio attachment's duration in a list row; it reads nothing else from the data and
 * registers no click listener.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils.formatMsFromSeconds
import com.renrorel.german.model.AttachmentAudio
import com.werb.library.MoreViewHolder

class AudioTimeHolder(containerView: View) : MoreViewHolder<AttachmentAudio>(containerView) {
    private val context = containerView.context

    override fun bindData(data: AttachmentAudio, payloads: List<Any>) {
        // data.duration goes straight to formatMsFromSeconds, and the view is looked up by id on
        // every bind.
        containerView.findViewById<AppCompatTextView>(R.id.audioTime).text = formatMsFromSeconds(data.duration)
    }
}

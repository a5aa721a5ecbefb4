package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.formatMsFromSeconds
import com.renrorel.german.model.AttachmentAudio
import com.werb.library.c_2

class AudioTimeHolder(containerView: View) : c_2<AttachmentAudio>(containerView) {
    private val context = containerView.context

    override fun a(data: AttachmentAudio, payloads: List<Any>) {
        // The duration is taken as seconds and formatted for display by formatMsFromSeconds.
        a().findViewById<AppCompatTextView>(ViewIds.audioTime).text = formatMsFromSeconds(data.duration)
    }
}

package com.renrorel.german.widget.card

import android.view.View

import com.renrorel.german.R
import com.renrorel.german.model.AttachmentAudio
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_view_punch_sub_audio)
class AudioAttachmentHolder constructor(containerView: View) : c_2<AttachmentAudio>(containerView) {

    /**
     * Sized as an itemSize square so cells line up five per row. Binding does nothing for audio.
     */
    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun a(data: AttachmentAudio, payloads: List<Any>) {
    }
}

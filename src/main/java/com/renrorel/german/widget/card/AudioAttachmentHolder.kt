/*
 * Square audio attachment cell, sized in init; bindData shows no data.
 */
package com.renrorel.german.widget.card

import android.view.View

import com.renrorel.german.R
import com.renrorel.german.model.AttachmentAudio
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_audio)
class AudioAttachmentHolder constructor(containerView: View) : MoreViewHolder<AttachmentAudio>(containerView) {

    /**
     * The view's layoutParams must already exist here. For example, a 1080 px screen at 3x density
     * gives (1080 - 204) / 5 = 175 px.
     */
    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun bindData(data: AttachmentAudio, payloads: List<Any>) {
    }
}

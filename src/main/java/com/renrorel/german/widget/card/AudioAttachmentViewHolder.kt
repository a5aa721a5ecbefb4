/*
 * Binds an AttachmentAudio to the layout's AudioPlayView. A full bind passes the attachment in a
 * map under the key "0". A partial update forwards any audio state and refreshes the speed label.
 */
package com.renrorel.german.widget.card

import android.view.View

import com.renrorel.german.R
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.widget.audio.AudioPlayView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_topic_audio)
class AudioAttachmentViewHolder(containerView: View) : MoreViewHolder<AttachmentAudio>(containerView) {
    override fun bindData(data: AttachmentAudio, payloads: List<Any>) {
        // Non-empty payloads mean a partial refresh: only AttachmentAudio payloads are used and
        // data is ignored. The return skips the full bind, so the view is not rebound.
        if (payloads.isNotEmpty()) {
            val audios = payloads.filterIsInstance<AttachmentAudio>()
            audios.forEach {
                it.audioState?.let { state ->
                    containerView.findViewById<AudioPlayView>(R.id.audioPlayView).onAudioStateEvent(state)
                }
                containerView.findViewById<AudioPlayView>(R.id.audioPlayView).updateSpeedLabel()
            }

            return
        }

        containerView.findViewById<AudioPlayView>(R.id.audioPlayView).bind(mutableMapOf("0" to data))
    }

}

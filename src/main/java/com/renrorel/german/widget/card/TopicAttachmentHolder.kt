/*
 * Binds an attachment set into four count fields and sends taps on the whole row to the adapter's
 * click listener. Each count shows only when it is positive.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.model.Att
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import com.werb.library.link.LayoutID

/**
 * Summary row of a topic's attachments (how many images, files, videos and audios it carries), as
 * shown in the detail screen; a tap goes to the screen's attachment listener (the preview dialog
 * for visitors of a paid space).
 */
@LayoutID(R.layout.layout_view_punch_sub_more)
class TopicAttachmentHolder(containerView: View) : MoreViewHolder<Att>(containerView) {

    @MoreInject("identifier")
    private var coterieIdentifier: String = ""

    override fun bindData(data: Att, payloads: List<Any>) {
        // A null list counts as zero. Three images and null files show "3" for images and hide the
        // file count.
        bindCount(R.id.imageCount, data.images?.size ?: 0)
        bindCount(R.id.fileCount, data.files?.size ?: 0)
        bindCount(R.id.videoCount, data.videos?.size ?: 0)
        bindCount(R.id.audioCount, data.audios?.size ?: 0)
        // The whole row is registered as the click target on every bind.
        addOnClickListener(containerView)
    }

    private fun bindCount(id: Int, count: Int) {
        val view = containerView.findViewById<EmojiAppCompatTextView>(id)
        view.visibility = if (count > 0) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden, so a hidden field holds "0".
        view.text = count.toString()
    }
}

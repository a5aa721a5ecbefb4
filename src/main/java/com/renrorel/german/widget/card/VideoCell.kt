/*
 * Binds a video attachment's cover image and duration label. A video whose pass flag is false
 * shows a fixed placeholder image instead of its cover. Both paths crop to centre with 2-unit
 * rounded corners and no animation.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils.formatMsFromSeconds
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.utils.AppUrlConfig
import com.bumptech.glide.Glide as GlideApp
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder

class VideoCell(containerView: View) : MoreViewHolder<AttachmentVideo>(containerView) {
    private val context = containerView.context

    override fun bindData(data: AttachmentVideo, payloads: List<Any>) {
        // Only an explicit false selects the placeholder. Any other value loads the real cover.
        if (data.pass == false) {
            GlideApp
                .with(containerView.context)
                .load(AppUrlConfig.badVideoImgLarge)
                .transform(CenterCrop(), RoundTransformation(2f)).dontAnimate()
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.frameIcon))
        } else {
            GlideApp
                .with(containerView.context)
                .load(data.cover_url)
                .transform(CenterCrop(), RoundTransformation(2f))
                .thumbnail(0.3f)
                .dontAnimate()
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.frameIcon))
        }
        // The duration is converted to a Double before formatMsFromSeconds turns it into the label
        // text.
        containerView.findViewById<AppCompatTextView>(ViewIds.tvVideoDuration)
            .text = data.duration.toDouble().formatMsFromSeconds()

    }
}

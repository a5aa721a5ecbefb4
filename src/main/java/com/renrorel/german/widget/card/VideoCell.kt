package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.ResIds.ViewIds
import com.renrorel.german.extension.formatMsFromSeconds
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.widget.glide.GlideApp
import com.werb.a.h
import com.werb.library.c_2

class VideoCell(containerView: View) : c_2<AttachmentVideo>(containerView) {
    private val context = containerView.context

    override fun a(data: AttachmentVideo, payloads: List<Any>) {
        // The fixed badVideoImgLarge image is shown only when pass is false; any other value loads
        // cover_url.
        if (data.pass == false) {
            GlideApp
                .with(containerView.context)
                .load(AppUrlConfig.badVideoImgLarge)
                .transform(CenterCrop(), h(2f)).dontAnimate()
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.frameIcon))
        } else {
            GlideApp
                .with(containerView.context)
                .load(data.cover_url)
                .transform(CenterCrop(), h(2f))
                .thumbnail(0.3f)
                .dontAnimate()
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.frameIcon))
        }
        // duration is converted to Double because formatMsFromSeconds is called on a Double.
        containerView.findViewById<AppCompatTextView>(ViewIds.tvVideoDuration)
            .text = data.duration.toDouble().formatMsFromSeconds()

    }
}

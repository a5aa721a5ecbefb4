package com.renrorel.german.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.load.resource.bitmap.g
import com.renrorel.german.R
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.a.h
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(a = R.layout.layout_view_punch_sub_image)
class ImageAttachmentHolder2 constructor(containerView: View) : c_2<AttachmentImage>(containerView) {

    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun a(data: AttachmentImage, payloads: List<Any>) {
        // The size suffix comes from the cell width and the image's own width and height, so the
        // request matches the square the image is drawn into.
        val url = data.url + ImageUrlUtils.matchImageSize(
            a().layoutParams.width,
            data.width,
            data.height
        )
        GlideLoader
            .with(a().context)
            .load(url)
            .a(g(), h(2.0f))
            .b(0.3f)
            .d()
            .into(a(R.id.thumb) as AppCompatImageView)
    }
}

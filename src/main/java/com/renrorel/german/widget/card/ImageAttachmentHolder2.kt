/*
 * Square attachment cell that uses Glide to load an image into the thumb view, asking for a
 * resized version that fits the cell.
 */
package com.renrorel.german.widget.card

import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_punch_sub_image)
class ImageAttachmentHolder2 constructor(containerView: View) : MoreViewHolder<AttachmentImage>(containerView) {

    init {
        containerView.layoutParams.width = itemSize
        containerView.layoutParams.height = itemSize
    }

    override fun bindData(data: AttachmentImage, payloads: List<Any>) {
        // The resize suffix comes from the cell width, which init set to itemSize, together with
        // the image's own width and height.
        val url = data.url + ImageUrlUtils.ossResizeSuffixCapped(
            containerView.layoutParams.width,
            data.width,
            data.height
        )
        // CenterCrop runs before the 2.0f rounding, so the corners are rounded on the cropped
        // square. thumbnail(0.3f) first shows a load at 30% size, and dontAnimate skips the
        // transition.
        GlideLoader
            .with(containerView.context)
            .load(url)
            .transform(CenterCrop(), RoundTransformation(2.0f))
            .thumbnail(0.3f)
            .dontAnimate()
            .into(a(R.id.thumb) as AppCompatImageView)
    }
}

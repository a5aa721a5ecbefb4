/*
 * Binds a notification row that carries an image attachment. A circular avatar is loaded from
 * data.interact, with a resize suffix sized to the avatar view. calcImageSize fits the
 * attachment's width and height into a Pair: first is the view width, second the height, and first
 * also picks the URL's resize suffix. The image view is registered for clicks and carries the raw
 * URL and the whole NewNotify as tags, so the handler can read them back. Without an attachment
 * the image view is set to 0 by 0.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.bumptech.glide.request.RequestOptions
import com.renrorel.german.R
import com.renrorel.german.extension.calcFitSize as calcImageSize
import com.renrorel.german.model.NewNotify
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.item_notify_image.*
import com.bumptech.glide.load.resource.bitmap.CenterCrop

class NotifyImageHolder(view: View) :
    MoreViewHolder<NewNotify>(view) {

    override fun bindData(data: NewNotify, payloads: List<Any>) {

        // This is skipped when interact or its avatar is null.
        data.interact?.avatar?.let {
            GlideLoader
                .bind(avatar)
                .load(
                    it + ImageUrlUtils.ossResizeSuffixForView(
                        avatar
                    )
                )
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(avatar)
        }

        // apply returns the attachment itself, so the elvis branch below runs only when attachment
        // is null.
        data.attachment?.apply {
            val imageSize = calcImageSize(width, height)
            image.layoutParams.width = imageSize.first
            image.layoutParams.height = imageSize.second
            // The raw URL is stored without the resize suffix, so the original address can be read
            // back from the view.
            image.setTag(R.id.im_image_url, url)

            // CenterCrop runs before the 8f rounding, so the corners are cut on the cropped
            // bitmap. The placeholder also serves as the error image.
            GlideLoader.bind(image)
                .load(url + ImageUrlUtils.ossResizeSuffix(imageSize.first))
                .apply(
                    RequestOptions()
                        .transform(
                            CenterCrop(), RoundTransformation(
                                8f
                            )
                        )
                        .placeholder(R.drawable.feed_image_placeholder)
                        .error(R.drawable.feed_image_placeholder)
                )
                .into(image)

            image.apply {
                setTag(R.id.image, data)
                addOnClickListener(this)
            }
        } ?: this.also {
            // No attachment: collapse the image view
            image.layoutParams.width = 0
            image.layoutParams.height = 0
        }
    }

}

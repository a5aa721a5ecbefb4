/*
 * Opens the photo preview screen for one attachment image when it is tapped. The list holds a
 * single bean built from the image's url, original picture and file size, and the same url is
 * passed as the image to show first.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.extension.ImageSize
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils

class ImageClickListener(private val image: AttachmentImage, private val size: ImageSize, private val activity: CommentDetailActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        PhotoPreviewActivity.launcher
                .start(activity, arrayListOf(
                        PhotoPreViewBean(
                                image.url,
                                image.original_pic,
                                image.filesize
                        )
                ),
                        image.url,
                        ImageUrlUtils.ossResizeSuffixCapped(
                                size.width,
                                image.width,
                                image.height
                        ))

    }
}

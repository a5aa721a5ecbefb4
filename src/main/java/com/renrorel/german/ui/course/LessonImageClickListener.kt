/*
 * Opens the photo preview for one comment attachment when its image area is tapped.
 */
package com.renrorel.german.ui.course

import android.app.Activity
import android.view.View
import com.renrorel.german.extension.ImageSize
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils

/**
 * It passes the image's URL, original and file size, plus a resize suffix only when the stored
 * width is positive. For example, width 0 gives null instead of a suffix.
 */
class LessonImageClickListener(private val image: AttachmentImage, private val size: ImageSize, private val holder: LessonCommentViewHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            PhotoPreviewActivity.PreviewLauncher.start(
                holder.context as Activity, arrayListOf(
                    PhotoPreViewBean(image.url, image.original_pic, image.filesize)
                ), image.url,
                if (size.width <= 0) null else {
                    ImageUrlUtils.ossResizeSuffixCapped(size.width, image.width, image.height)
                })
        }
    }

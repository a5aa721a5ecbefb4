/*
 * Shows one image attachment in a reused list cell. Non-GIF images are downloaded as a resized
 * file through Glide, then measured and handed to a subsampling view that stays hidden until the
 * file is ready. GIFs go straight into a separate image view. The URL is written to the view's tag
 * during binding and checked again in the download callback, so a finished download for an earlier
 * binding of this holder is ignored. unBindData releases both views.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.BitmapFactory
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenHeight
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.utils.ImageUrlUtils
import com.bumptech.glide.Glide as GlideApp
import com.werb.library.MoreViewHolder
import java.io.File

class ImageCell(containerView: View) : MoreViewHolder<AttachmentImage>(containerView) {
    private val context = containerView.context

    /**
     * Width the image is fitted to: screen width minus 46dp. It is used in the resize request, the
     * height estimate, the minimum scale and the final height.
     */
    private val maxWidth = context.screenWidth() - context.dp2px(46f)

    override fun bindData(data: AttachmentImage, payloads: List<Any>) {
        val layoutParams = containerView.layoutParams
        // The cell itself is wider, at screen width minus 16dp.
        layoutParams.width = context.screenWidth() - context.dp2px(16f)
        // Height is estimated from the model's dimensions before any file arrives. For example,
        // maxWidth 1034 with a 2000x1000 image gives 1034 * 1000 / 2000 = 517. This is integer
        // division, so the estimate is skipped when data.width is zero.
        if (data.width != 0) containerView.layoutParams.height = maxWidth * data.height / data.width

        // The view is hidden, made non-zoomable and recycled first, so an image from a previous
        // binding is never shown while the new file loads.
        containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).visibility = View.GONE
        containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).setZoomEnabled(false)
        containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).recycle()
        containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).orientation =
            SubsamplingScaleImageView.ORIENTATION_USE_EXIF

        val url = data.url
        // The tag holds the URL the holder is currently bound to. The callback below compares
        // against it.
        containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).tag = url
        // The extension test is done on the lowercased URL, so ".GIF" also takes the GIF branch.
        if (!url.toLowerCase().endsWith(".gif")) {
            // The resize suffix is built from maxWidth and the model's dimensions and appended to
            // the URL. Placeholder and error both show the card background colour.
            Glide.with(context).asFile().load(data.url + ImageUrlUtils.ossResizeWidthCapped(maxWidth, data.width, data.height)).apply(
                RequestOptions().placeholder(R.color.colorCardBgLevel1).error(R.color.colorCardBgLevel1)
            ).into(object : SimpleTarget<File>() {
                override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                    val url = containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).tag as String
                    // A mismatch means the holder was rebound to another URL before this download
                    // finished.
                    if (data.url == url) {
                        loadImage(resource)
                    }
                }
            })
        } else {
            containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).visibility = View.GONE
            // DiskCacheStrategy.DATA caches the original downloaded GIF data on disk.
            GlideApp.with(context).asGif().diskCacheStrategy(DiskCacheStrategy.DATA).load(url).into(containerView.findViewById<AppCompatImageView>(
                ViewIds.gif
            ))
        }
    }

    /**
     * Frees the subsampling view's decoded tiles and cancels or clears any Glide request on the
     * GIF view.
     */
    override fun unBindData() {
        containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).recycle()
        Glide.with(context).clear(containerView.findViewById(
            ViewIds.gif
        ) as AppCompatImageView)
    }
    private fun loadImage(file: File) {
        // With inJustDecodeBounds set, decodeFile reads only the image size into opts and
        // allocates no bitmap.
        if (file.exists() && file.isFile) {
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, opts)
            val imageWidth = opts.outWidth.toFloat()
            val imageHeight = opts.outHeight.toFloat()
            val screenWidth = context.screenWidth().toFloat()
            val screenHeight = context.screenHeight()

            val imageRatio = imageWidth / imageHeight

            /**
             * 初次加载，假设不是所有图片都是满宽度，图片比屏幕窄，计算最小缩小的比率
             */
            if (imageRatio < screenWidth / screenHeight) {
                containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).setMinimumScaleType(
                    SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                // Example: maxWidth 1034 and an image 517 wide give a minimum scale of 2.0, so the
                // narrow image is drawn at full cell width.
                containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).minScale = maxWidth / imageWidth
            }

            containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).setImage(
                ImageSource.uri(file.absolutePath)
            )

            // The final height comes from the real file bounds in float math and replaces the
            // earlier estimate. Example: 1034 / 2000 * 1000 = 517.
            containerView.layoutParams.height = (maxWidth / imageWidth * imageHeight).toInt()
            containerView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).visibility = View.VISIBLE
        }
    }

}

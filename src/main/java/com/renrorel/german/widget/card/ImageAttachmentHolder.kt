/*
 * Sizes and loads one AttachmentImage tile. A lone image (data.one) is sized from its aspect
 * ratio, while any other image fills a square third of the grid width. The image view copies the
 * container's size, and Glide loads a server-resized still, with a GIF badge when the URL ends in
 * .gif. For a lone GIF with autoplay enabled, a second, animated load targets the same view and
 * hides the badge once it is ready. Finally, the view is tagged with the item and its width and is
 * registered for clicks.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.utils.AutoPlayConfig
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import java.util.Locale
import com.bumptech.glide.request.target.Target

class ImageAttachmentHolder(containerView: View) : MoreViewHolder<AttachmentImage>(containerView) {
    private var viewCache: HashMap<Int, View?>? = null
    private val context: Context = containerView.context

    /**
     * Available width is the screen width minus dp2px(40f), fixed at construction.
     */
    private val maxWidth = screenWidth(context) - dp2px(context, 40f)

    private var itemSize: Int

    private var wideSize: Int

    init {
        val spacing = dp2px(context, 6f)
        // With maxWidth 960 and spacing 18, itemSize = (960 - 36) / 3 = 308 and wideSize = 2 * 308
        // + 18 = 634, which is two tiles plus the gap between them.
        itemSize = (maxWidth - spacing * 2) / 3
        wideSize = itemSize * 2 + spacing
    }

    override fun bindData(data: AttachmentImage, payloads: List<Any>) {

        // Cancels any request still aimed at this reused view, so a late result for an earlier
        // item cannot land on it.
        Glide.with(context).clear(a(R.id.image) as AppCompatImageView)

        val layoutParams = containerView.layoutParams
        val pLayoutParams = (a(ViewIds.image) as AppCompatImageView).layoutParams

        if (data.one) {
            // ratio = width / height
            val ratio = data.width.toFloat() / data.height
            // For a 1200x800 image the ratio is 1.5, giving width 634 and height (634 /
            // 1.5).toInt() = 422.
            if (ratio >= 1) {

                // 横图：宽度固定，高度按比例
                layoutParams.width = wideSize
                layoutParams.height = (wideSize / ratio).toInt()
            } else {
                // 竖图：高度固定，宽度按比例且不小于 64dp
                layoutParams.height = wideSize

                // For a 400x800 image the ratio 0.5 gives a width of 317. A very tall image with
                // ratio 0.05 would give 31, which is then raised to dp2px(64f).
                var w = (wideSize * ratio).toInt()
                if (w < dp2px(context, 64f)) w = dp2px(context, 64f)
                layoutParams.width = w
            }
        } else {

            layoutParams.width = itemSize
            layoutParams.height = itemSize

        }

        // The image view takes exactly the container's size, so the center crop fills the whole
        // tile.
        pLayoutParams.width = layoutParams.width
        pLayoutParams.height = layoutParams.height

        // The GIF badge depends only on the URL's extension, and it is set both ways because
        // holders are reused.
        if (data.url.toLowerCase().endsWith(".gif")) {
            (a(ViewIds.gif) as AppCompatImageView).visibility = View.VISIBLE
        } else {
            (a(ViewIds.gif) as AppCompatImageView).visibility = View.GONE
        }


        // Requests the still image with a suffix computed from the tile width and the source width
        // and height. It shows a 0.3-scale thumbnail first, uses img_error on failure, and skips
        // the crossfade animation.
        GlideLoader.with(context)
            .load(data.url + ImageUrlUtils.ossResizeSuffixCapped(
                (a(ViewIds.image) as AppCompatImageView).layoutParams.width,
                data.width,
                data.height
            ))
            .transform(CenterCrop(), RoundTransformation(2f))
            .error(R.drawable.img_error)
            .thumbnail(0.3f)
            .dontAnimate()
            .into((a(ViewIds.image) as AppCompatImageView))


        // Only a single-image GIF with autoplay enabled gets the animated load. Because it targets
        // the same view, Glide replaces the still request started above.
        if (data.url.toLowerCase(Locale.ROOT).endsWith(".gif") &&  AutoPlayConfig.isAutoPlayEnabled() ){

            if (data.one) {

                GlideLoader.with(context).asGif()
                    .load(data.url)
                    .listener(object : RequestListener<GifDrawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false leaves failure handling to Glide, and the GIF badge
                            // stays visible.
                            return false
                        }

                        override fun onResourceReady(
                            resource: GifDrawable?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            (this@ImageAttachmentHolder.a(ViewIds.gif) as AppCompatImageView).visibility = View.GONE
                            // Returning false lets Glide put the animated drawable on the view as
                            // usual after the badge is hidden.
                            return false
                        }

                    })
                    .transform(CenterCrop(), RoundTransformation(2f))
                    .thumbnail(0.3f)
                    .into((a(ViewIds.image) as AppCompatImageView))
            }
        }


        (a(ViewIds.image) as AppCompatImageView).apply {
            // These tags let the click handler read the bound item and the layout width chosen
            // above.
            setTag(R.id.image_data, data)
            setTag(R.id.image_width, layoutParams.width)
            addOnClickListener(this)
        }
    }

    /**
     * Lazy view cache as in the other holders: a missing view is stored as null and searched again
     * on the next call.
     */
    override fun a(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = containerView ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}

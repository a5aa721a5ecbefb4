/*
 * Binds one image attachment into a list row. It sizes the row from the image's aspect ratio and
 * shows a GIF in a plain image view, or a still image in a subsampling zoom view. bindData sizes
 * both child views, resets the zoom view and stores the AttachmentImage as that view's tag. Unless
 * the injected nested flag is set, it then calls setVisible(true), which reads the tag back, so
 * setVisible only works after a bind. The visible field lets setVisible act only on a change of
 * state, and unBindData resets it and frees both views. Still images are downloaded as a file and
 * handed to loadFile, which reads their bounds, sets the minimum zoom and resizes the row.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.renrorel.german.MyApp
import com.renrorel.german.NavigationHostActivity
import com.renrorel.german.NavigationHostWithSpinActivity
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.findActivity as getActivity
import com.renrorel.german.utils.screenHeight
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieInfoDetailActivity
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.library.MoreViewHolder
import java.io.File
import java.util.Locale
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_topic_image)
class TopicImageViewHolder(containerView: View) :
        MoreViewHolder<AttachmentImage>(containerView) {

    /**
     * The host activity's type picks the margins in the width calculations below, so sizes depend
     * on which screen shows the list.
     */
    private val context: Context = containerView.context
    /**
     * setVisible does work only when its argument differs from this flag, so repeated calls with
     * the same value do nothing until unBindData resets it to false.
     */
    private var visible: Boolean = false
    @MoreInject("identifier")
    private var identifier = ""
    /**
     * Computed once at construction: screen width minus a per-activity margin (6, 16, 16 or 18 dp,
     * none for other hosts), then minus a further 40dp.
     */
    private val contentWidth: Int = when (context) {
            is NewCoteriePreviewActivity -> screenWidth(context) - dp2px(context, 6f)
            is CoterieInfoDetailActivity -> screenWidth(context) - dp2px(context, 16f)
            is MemberDetailActivity -> screenWidth(context) - dp2px(context, 16f)
            is NavigationHostActivity, is NavigationHostWithSpinActivity -> screenWidth(context) - dp2px(context, 18f)
            else -> screenWidth(context)
        } - dp2px(context, 40f)

    /**
     * Only the first two activity cases narrow the row here; every other host, including the
     * navigation activities, gets the full screen width.
     */
    override fun bindData(data: AttachmentImage, payloads: List<Any>) {
        itemView.layoutParams.width = when (context) {
            is NewCoteriePreviewActivity -> screenWidth(context) - dp2px(context, 6f)
            is CoterieInfoDetailActivity -> screenWidth(context) - dp2px(context, 16f)
            else -> screenWidth(context)
        }
        // Keeps the source aspect ratio at contentWidth. For example, an 800x600 image at 906px
        // wide gives 600 * 906 / 800 = 679px with integer division. It is skipped when data.width is
        // zero.
        if (data.width != 0) itemView.layoutParams.height = data.height * contentWidth / data.width
        // Both child views get the same box, content width by row height, so whichever one is
        // shown fills it.
        itemView.findViewById<AppCompatImageView>(ViewIds.gif).layoutParams.width = contentWidth
        itemView.findViewById<AppCompatImageView>(ViewIds.gif).layoutParams.height = itemView.layoutParams.height
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).layoutParams.width = contentWidth
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).layoutParams.height = itemView.layoutParams.height
        Log.d(TopicImageViewHolder::class.java.simpleName, "bindData, width = ${itemView.layoutParams.width},height =${itemView.layoutParams.height} ")
        Log.d(TopicImageViewHolder::class.java.simpleName, "bindData, data.width = ${data.width},data.height =${data.height} ")
        // Prepares the zoom view for reuse: hidden until loadFile shows it, zoom off, any previous
        // bitmap released, and EXIF orientation honoured.
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).visibility = View.GONE
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).setZoomEnabled(false)
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).recycle()
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
        Glide.with(context).load("").apply(GlideOptions.loadingOptions).into(itemView.findViewById<AppCompatImageView>(ViewIds.gif))
        // setVisible needs this tag, and the download callback compares its url to drop results
        // for an image no longer bound.
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).tag = data
        Log.d("OuterScrollHandler", " nested $nested")
        // When nested is true, nothing loads until some caller invokes setVisible(true).
        if (!nested) setVisible(true)
        // Both views carry the attachment and a width under separate tag keys, and both are
        // registered as clickable children.
        itemView.findViewById<SubsamplingScaleImageView>(R.id.trueImage).setTag(R.id.image_width, itemView.layoutParams.width)
        itemView.findViewById<SubsamplingScaleImageView>(R.id.trueImage).setTag(R.id.image_data, data)
        itemView.findViewById<AppCompatImageView>(R.id.gif).setTag(R.id.image_width, itemView.findViewById<SubsamplingScaleImageView>(R.id.trueImage).width)
        itemView.findViewById<AppCompatImageView>(R.id.gif).setTag(R.id.image_data, data)
        addOnClickListener(itemView.findViewById<SubsamplingScaleImageView>(R.id.trueImage))
        addOnClickListener(itemView.findViewById<AppCompatImageView>(R.id.gif))
    }

    /**
     * Clearing visible lets the next bind's setVisible(true) load again, and both views drop their
     * current image.
     */
    override fun unBindData() {
        visible = false
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).recycle()
        Glide.with(context).clear(itemView.findViewById<AppCompatImageView>(ViewIds.gif))
    }

    /**
     * Injected flag that stops bindData from starting the load itself.
     */
    @MoreInject("nested")
    private var nested = false

    /**
     * True loads the image and false releases it. With no AttachmentImage tag it returns at once.
     * URLs ending in ".gif", case-insensitively, go to the GIF view, and all others are downloaded
     * as a file.
     */
    fun setVisible(b: Boolean) {
        val data = itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).tag as? AttachmentImage
                ?: return
        var url = data.url
        itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).tag = data
        if (!url.lowercase(Locale.ROOT).endsWith(".gif")) {
            if (!visible && b) {
                visible = b
                // Requests a scaled copy sized from contentWidth and the source size; the same
                // suffixed url is reused if the image ends up in the GIF view.
                url += ImageUrlUtils.ossResizeSuffixCapped(contentWidth, data.width, data.height)
                // The download is started with the application context; the activity state is
                // checked only once the file is ready.
                Glide.with(MyApp.instance).asFile().load(url).into(object : SimpleTarget<File>() {
                    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                        Log.d(TopicImageViewHolder::class.java.simpleName, "onResourceReady, width = ${itemView.layoutParams.width},height =${itemView.layoutParams.height} ")
                        // Skip results that arrive after the view was rebound to another image
                        if (data.url == (itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).tag as AttachmentImage).url) {
                            // An image narrower than the content width is shown in the plain view;
                            // a wider one goes to the zoom view. With contentWidth 968, a
                            // 600px-wide image takes the plain view.
                            if (data.width < contentWidth) {
                                // With no activity behind the context, Glide gets the application
                                // context. A finishing or destroyed activity skips the load, since
                                // Glide.with rejects a destroyed activity.
                                val activity = getActivity(context) ?: run {
                                    Glide.with(MyApp.instance)
                                        .load(url)
                                        .apply(GlideOptions.loadingOptions)
                                        .into(itemView.findViewById<AppCompatImageView>(ViewIds.gif))
                                    return
                                }
                                if (activity.isFinishing || activity.isDestroyed)
                                    return
                                Glide.with(activity)
                                    .load(url)
                                    .apply(GlideOptions.loadingOptions)
                                    .into(itemView.findViewById<AppCompatImageView>(ViewIds.gif))
                            } else {
                                loadFile(resource)
                            }
                        }
                    }
                })
                Log.d("OuterScrollHandler", "normal visible $visible")
            } else if (visible && !b) {
                visible = b
                Log.d("OuterScrollHandler", "normal visible $visible")
                itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).recycle()
            }
        } else {
            // A GIF hides the zoom view, cancels any earlier request on the GIF view and loads the
            // url unchanged, with no resize suffix.
            if (!visible && b) {
                visible = b
                itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).visibility = View.GONE
                Glide.with(context).clear(itemView.findViewById<AppCompatImageView>(ViewIds.gif))
                Glide.with(context)
                        .load(url)
                        .apply(GlideOptions.loadingOptions)
                        .into(itemView.findViewById<AppCompatImageView>(ViewIds.gif))
                Log.d("OuterScrollHandler", "gif visible $visible")
            } else if (visible && !b) {
                visible = b
                Log.d("OuterScrollHandler", "gif visible $visible")
                Glide.with(context).clear(itemView.findViewById<AppCompatImageView>(ViewIds.gif))
            }
        }
    }

    /**
     * inJustDecodeBounds reads only the header, so w and h are the file's pixel size and no bitmap
     * is allocated.
     */
    private fun loadFile(resource: File) {
        if (resource.exists() && resource.isFile) {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(resource.absolutePath, options)
            val w = options.outWidth
            val h = options.outHeight
            val ws = w.toFloat() / h
            val dw = context.screenWidth().toFloat()
            val dh = context.screenHeight().toFloat()
            val ds = dw / dh
            // An image shaped taller than the screen gets a custom minimum scale that fits
            // contentWidth. For example, 1000x3000 gives 0.33 < 1080/1920 = 0.56, so minScale =
            // 968 / 1000 = 0.968.
            if (ws < ds) {
                itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).minScale = contentWidth / (w.toFloat())

            }
            itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).setImage(ImageSource.uri(resource.absolutePath))
            // The row height is recomputed from the decoded file and may differ from the bindData
            // height; 3000 * 0.968 gives 2904px.
            itemView.layoutParams.height = (h * (contentWidth / (w.toFloat()))).toInt()
            itemView.findViewById<SubsamplingScaleImageView>(ViewIds.trueImage).visibility = View.VISIBLE
        }
    }
}

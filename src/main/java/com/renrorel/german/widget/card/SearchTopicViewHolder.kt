/*
 * Binds one topic search result to its card: the body as rich text tinted with the coterie's theme
 * colour, the relative time, the author's nickname and an attachment thumbnail, with a tap opening
 * the topic's detail screen. The theme colour and the detail launch both depend on the injected
 * identifier. An attachment of the older kind takes precedence over the newer kind, and the
 * thumbnail area is hidden when neither exists.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.graphics.PorterDuff
import android.view.View
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.NewNotifyAtt
import com.renrorel.german.model.NotifyAtt
import com.renrorel.german.model.SearchTopic
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.FileIconColors
import com.renrorel.german.utils.ImageUrlUtils
import com.bumptech.glide.Glide as GlideApp
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.search_topic_view_holder.*
import com.werb.library.annotation.MoreInject

class SearchTopicViewHolder(containerView: View): MoreViewHolder<SearchTopic>(containerView) {

    private val context = containerView.context
    /**
     * Injected by the adapter; it keys both the coterie cache lookup and the detail screen launch.
     */
    @MoreInject("identifier")
    var identifier: String = ""

    override fun bindData(data: SearchTopic, payloads: List<Any>) {
        // The text has its leading newline removed before the rich text is built.
        val text = ImageUrlUtils.trimLeadingNewlineAndChar(data.body, "\n")
        // The description is written only when the cached coterie has a theme colour; otherwise
        // this bind leaves it untouched.
        SingleCoterieCache.getCoterie(identifier)?.let {
            it.space?.theme_color?.let {color ->
                val d = RichTextConverter.buildRichText(identifier, text, color.color(), false)
                desc.setEndTextColor(color)
                desc.text = ImageUrlUtils.buildRichText(d.toString(), color.color())
            }
        }

        time.text = TimeFormatUtils.formatTimeAgo(data.created_ts)
        user.text = data.author?.nickname

        val notifyAtt = data.attachment
        val newNotifyAtt = data.new_attachment
        // Only one attachment is drawn. For example, if both attachment and new_attachment are
        // set, only the older attachment appears.
        if (notifyAtt != null) {
            bindNotifyAttachment(notifyAtt)
        } else if (newNotifyAtt != null){
            bindNewNotifyAttachment(newNotifyAtt)
        }  else {
            thumbLayout.visibility = View.GONE
        }

        containerView.setOnClickListener {
            // A tap on a topic whose body is null or empty does nothing.
            if (data.body.isNullOrEmpty()) return@setOnClickListener
            CoterieDetailActivity.launch(context as Activity, identifier, data.toTopic().id)
        }
    }

    /**
     * A null attachment hides the thumbnail area and returns; any other value makes the area
     * visible before branching on its type.
     */
    private fun bindNotifyAttachment(att: NotifyAtt?){
        if (att == null) {
            thumbLayout.visibility = View.GONE
            return
        }
        thumbLayout.visibility = View.VISIBLE
        when(att.type) {
            NotifyAtt.Type.image -> {
                fileType.visibility = View.GONE
                file.visibility = View.GONE
                thumb.visibility = View.VISIBLE
                // The resize suffix is appended to the URL so the image is fetched at a size
                // suited to the thumb view.
                GlideApp.with(thumb)
                        .load("${att.url}${ImageUrlUtils.ossResizeSuffixForView(thumb)}")
                        .transform(RoundTransformation(3f))
                        .into(thumb)
            }
            NotifyAtt.Type.file -> {
                fileType.visibility = View.VISIBLE
                file.visibility = View.VISIBLE
                thumb.visibility = View.GONE
                // The file icon is tinted with SRC_IN using the colour mapped from the file type.
                // The same type string, taken from the filename, is shown as the label.
                val svg = context.shapeDrawable(R.drawable.widget_view_feed_file)
                val color = context.color(FileIconColors.colorFor(FileData.getFileType(att.filename)))
                svg.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                file.background = svg
                fileType.text = FileData.getFileType(att.filename)
            }
            else -> {

            }
        }
    }

    private fun bindNewNotifyAttachment(att: NewNotifyAtt?){
        if (att == null) {
            thumbLayout.visibility = View.GONE
            return
        }
        thumbLayout.visibility = View.VISIBLE
        when(att.type) {
            // Audio attachments load no remote image; the thumbnail and overlay come from local
            // SVG drawables.
            NewNotifyAtt.Type.audio -> {
                fileType.visibility = View.GONE
                file.visibility = View.GONE
                thumb.visibility = View.VISIBLE
                video.visibility = View.VISIBLE
                // Clearing the background first drops whatever an earlier bind drew, before the
                // audio drawable is set.
                thumb.background = null
                thumb.background = context.getSvgDrawable(R.drawable.svg_notify_audio)
                video.background = context.getSvgDrawable(R.drawable.svg_audio_voice)
            }
            NewNotifyAtt.Type.video -> {
                fileType.visibility = View.GONE
                file.visibility = View.GONE
                thumb.visibility = View.VISIBLE
                video.visibility = View.VISIBLE
                video.background = context.getSvgDrawable(R.drawable.svg_notify_video)
                att.video?.also {
                    // A null pass value counts as passed. Only an explicit false loads the fixed
                    // placeholder image, with a 2f corner radius instead of 3f.
                    if (it.pass ?: true) {
                        GlideApp.with(thumb)
                                .load("${it.cover_url}${ImageUrlUtils.ossResizeSuffixForView(thumb)}")
                                .transform(CenterCrop(), RoundTransformation(3f))
                                .into(thumb)
                    } else {
                        GlideApp.with(thumb)
                                .load(AppUrlConfig.badVideoImgSmall)
                                .transform(CenterCrop(), RoundTransformation(2f))
                                .into(thumb)
                    }
                } ?: run {
                    // no video data: hide the thumbnail area
                    thumbLayout.visibility = View.GONE
                }
            }
            else -> {

            }
        }
    }
}

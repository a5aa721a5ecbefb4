/*
 * Draws the "more attachments" tile, a square cell one third of the row wide. It shows a preview
 * of the last attachment under a dark mask, with counters for images, files and videos. The
 * preview depends on the runtime type of lastAttr. Images and videos load a rounded,
 * center-cropped thumbnail through GlideLoader. Files clear any Glide load and show a type label,
 * size and tinted background. Each icon and count pair is visible only when its count is non-null.
 * Tapping opens the topic's detail screen in the coterie given by the injected identifier.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentMore
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.FileIconColors
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

class MoreAttachmentViewHolder(containerView: View) : MoreViewHolder<AttachmentMore>(containerView) {

    private val context = containerView.context
    /**
     * This is the same content width as the single-file card: the screen width minus 20dp on each
     * side.
     */
    private val contentWidth = screenWidth(context) - dp2px(context, 20 * 2f)

    /**
     * This is filled by MoreInject under the key "identifier" and passed as the coterie id when
     * opening a topic.
     */
    @MoreInject("identifier")
    private var coterieId = ""

    /**
     * For example, at density 3 on a 1080px screen, contentWidth is 960 and the gaps take 48, so
     * each side is (960 - 48) / 3 = 304px; integer division drops any remainder.
     */
    init {
        // Three square tiles per row, separated by two 8dp gaps
        val ins = (contentWidth - dp2px(context, 8f) * 2) / 3
        containerView.layoutParams.width = ins
        containerView.layoutParams.height = ins

        // The mask and the preview are sized to the full cell, so the overlay covers the whole
        // tile.
        containerView.findViewById<AppCompatImageView>(R.id.mask).layoutParams.height = ins
        containerView.findViewById<AppCompatImageView>(R.id.mask).layoutParams.width = ins

        containerView.findViewById<AppCompatImageView>(R.id.att).layoutParams.height = ins
        containerView.findViewById<AppCompatImageView>(R.id.att).layoutParams.width = ins
    }

    override fun bindData(data: AttachmentMore, payloads: List<Any>) {
        // The mask drawable is rebuilt on every bind and tinted with the color_000000_76 resource
        // through SRC_IN.
        val colorBG = context.shapeDrawable(R.drawable.widget_view_feed_file)
        colorBG.setColorFilter(
            color(R.color.color_000000_76),
            PorterDuff.Mode.SRC_IN
        )

        containerView.findViewById<AppCompatImageView>(R.id.mask).background = colorBG

        // The three type checks are independent. If lastAttr is null or matches none of them, the
        // preview keeps whatever a previous bind left in the recycled views.
        data.lastAttr?.also { it ->
            if (it is AttachmentImage) {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).visibility = View.GONE
                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileSize).visibility = View.GONE
                GlideLoader.load(containerView.findViewById<AppCompatImageView>(R.id.att)).load(
                    it.url + ImageUrlUtils.ossResizeSuffixForView(
                        containerView.findViewById<AppCompatImageView>(R.id.att)
                    )
                )
                    .transform(CenterCrop(), RoundTransformation(3f))
                    .into(containerView.findViewById<AppCompatImageView>(R.id.att))
            }
            if (it is AttachmentFile) {
                // Clearing cancels any image or video request started by an earlier bind, so it
                // cannot finish later and draw over the file tile; setImageDrawable(null) removes
                // a bitmap already shown.
                Glide.with(containerView.findViewById<AppCompatImageView>(R.id.att)).clear(containerView.findViewById<AppCompatImageView>(R.id.att))
                containerView.findViewById<AppCompatImageView>(R.id.att).setImageDrawable(null)
                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).visibility = View.VISIBLE
                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileSize).visibility = View.VISIBLE

                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).text = FileData.getFileType(it.filename)
                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileSize).text = EditorFileUtils.formatFileSize(it.filesize)

                // A separate drawable tinted with this file type's color becomes the preview's
                // background, since no image is loaded for files.
                val colorBG = context.shapeDrawable(R.drawable.widget_view_feed_file)
                colorBG.setColorFilter(
                    color(context, FileIconColors.instance.getIconColor(FileData.getFileType(it.filename))),
                    PorterDuff.Mode.SRC_IN
                )
                containerView.findViewById<AppCompatImageView>(R.id.att).background = colorBG
            }
            if (it is AttachmentVideo) {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).visibility = View.GONE
                containerView.findViewById<EmojiAppCompatTextView>(R.id.fileSize).visibility = View.GONE
                // Videos show their cover_url thumbnail with the same resize suffix and transforms
                // as images.
                GlideLoader.load(containerView.findViewById<AppCompatImageView>(R.id.att))
                    .load(it.cover_url + ImageUrlUtils.ossResizeSuffixForView(containerView.findViewById<AppCompatImageView>(R.id.att)))
                    .transform(CenterCrop(), RoundTransformation(3f))
                    .into(containerView.findViewById<AppCompatImageView>(R.id.att))
            }

        }

        // A non-null count shows both the icon and the number, which is formatted as a plain
        // string; a null count hides both.
        data.images?.also {
            containerView.findViewById<AppCompatImageView>(R.id.image).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.imageCount).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.imageCount).text = "$it"
        } ?: kotlin.run {
            containerView.findViewById<AppCompatImageView>(R.id.image).visibility = View.GONE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.imageCount).visibility = View.GONE
        }


        data.files?.also {
            containerView.findViewById<AppCompatImageView>(R.id.file).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.fileCount).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.fileCount).text = "$it"
        } ?: kotlin.run {
            containerView.findViewById<AppCompatImageView>(R.id.file).visibility = View.GONE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.fileCount).visibility = View.GONE
        }


        data.video?.also {
            containerView.findViewById<AppCompatImageView>(R.id.video).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.videoCount).visibility = View.VISIBLE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.videoCount).text = "$it"
        } ?: kotlin.run {
            containerView.findViewById<AppCompatImageView>(R.id.video).visibility = View.GONE
            containerView.findViewById<EmojiAppCompatTextView>(R.id.videoCount).visibility = View.GONE
        }

        // The listener is replaced on every bind. When topic is null the tap does nothing.
        containerView.setOnClickListener { data.topic?.also { openTopic(it) }  }
    }

    /**
     * The holder's context must be an Activity for this cast to work; the launch takes the
     * injected coterie id and the topic's id.
     */
    private fun openTopic(topic: Topic) {
        CoterieDetailActivity.launcher.launch(
            context as Activity,
            coterieId,
            topic.id
        )
    }
}

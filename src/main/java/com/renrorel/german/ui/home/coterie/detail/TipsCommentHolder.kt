/*
 * Binds a tip comment into a single clickable text view. The comment body is converted to rich
 * text in the coterie's theme colour. When the attachment has images, the entry keyed "0" is
 * appended as a tappable link that opens the photo preview for that one picture. The text view is
 * hidden only when there is neither text nor an image map.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.app.Activity
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.normalizeText
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.TipsAttachment
import com.renrorel.german.ui.common.RichTextConverter.buildRichText
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.ClickTextView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_tips_list_comment_item)
class TipsCommentHolder(containerView: View) : MoreViewHolder<TipsAttachment>(containerView) {
    @MoreInject("identifier")
    var identifier: String = ""
    val context =
        containerView.context

    override fun bindData(data: TipsAttachment, payloads: List<Any>) {
        // The view stays visible whenever content exists or the images map is non-null, even if
        // that map is empty.
        if (data.content.isEmpty()) {
            if (data.attachments?.images == null) {
                itemView.findViewById<ClickTextView>(R.id.text).visibility = View.GONE
            } else {
                itemView.findViewById<ClickTextView>(R.id.text).visibility = View.VISIBLE
            }
        } else {
            itemView.findViewById<ClickTextView>(R.id.text).visibility = View.VISIBLE
        }

        // The theme colour comes from the coterie cached for identifier, falling back to
        // colorAccent when none is cached or it has no colour.
        val contentText = buildRichText(identifier, data.content.normalizeText(), SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color() ?: color(R.color.colorAccent), clickable = true)
        data.attachments?.images.let {
            if (!it.isNullOrEmpty()) {
                // Images are keyed by strings; only the entry under "0" is shown, and any others
                // are ignored.
                val att = it["0"]
                if (att != null) {
                    contentText.append(ImageUrlUtils.buildCommentImageText(SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()
                            ?: color(R.color.colorAccent)) {
                        // Casting context to Activity requires this holder to be inflated with an
                        // Activity context.
                        PhotoPreviewActivity.start(context as Activity, arrayListOf(PhotoPreViewBean(att.url, att.original_pic, att.filesize)), att.url)
                    })
                }
            }
        }
        itemView.findViewById<ClickTextView>(R.id.text).text = contentText
    }
}

/*
 * Shows a vertical list of comment replies, inflating one row layout per reply into this
 * LinearLayout. setComments clears the old rows and calls addCommentView for each reply in list
 * order, keeping the image callback in a field. Each row's text is built from the author name, an
 * optional reply target and a " : " separator, then the rich content with an optional image link,
 * all tinted by the coterie's theme color. Taps go to the given comment callback, and a long-press
 * on the content opens one shared copy popup.
 */
package com.renrorel.german.widget

import com.renrorel.german.R as ViewIds
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.normalizeText as normalizeContent
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.CommentReply
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.utils.ImageUrlUtils as TextHighlighter
import com.renrorel.german.utils.redirectToLoginIfNeeded

class CommentGroupView : LinearLayout {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var imageClick: ((AttachmentImage)->Unit)? = null

    /**
     * Each call replaces every row and the stored image callback; an empty list leaves the view
     * with no children.
     */
    fun setComments(identifier: String, comments: List<CommentReply>, clickable: Boolean = true, commentClick: ((CommentReply)->Unit) = {}, imageClick: ((AttachmentImage)->Unit)? = null) {
        this.imageClick = imageClick

        removeAllViews()
        comments.forEach {
            addCommentView(identifier, it, clickable, commentClick)
        }
    }

    private val pop by lazy { CopyPopupWindow(context) }

    private fun addCommentView(identifier: String, comment: CommentReply, clickable: Boolean, commentClick: ((CommentReply)->Unit)) {
        // Inflated with attachToRoot false so the listeners and text can be set before addView
        // adds the row at the end.
        val parent = LayoutInflater
            .from(context)
            .inflate(R.layout.widget_view_comment, this, false) as FrameLayout

        val commentText = parent.findViewById<EllipsizingTextView>(R.id.comment)
        val blockedCoterie = SingleCoterieCache.getCoterie(identifier)
        if (blockedCoterie?.space?.blocked == true) {
            // Only the row container is disabled here; the content layout gets its own click
            // listener below.
            parent.isEnabled = false
        }
        parent.setOnClickListener(CommentClickListener(commentClick, comment))

        // The content tap is forwarded only when the context is an AppCompatActivity and
        // redirectToLoginIfNeeded returns false.
        parent.findViewById<TextExtraSpaceContainer2>(ViewIds.id.contentLayout).setOnClickListener {
            (context as? AppCompatActivity)?.also {
                if (redirectToLoginIfNeeded(it)) {
                    return@also
                }
                commentClick(comment)
            }
        }

        // If no theme color resolves, the row is still added, but with no text and no long-press
        // listener.
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()?.also { themeColor ->
            val rt = RichTextConverter.buildRichText(identifier, comment.content?.normalizeContent(), themeColor)
            val attachments = comment.attachments
            attachments?.images?.takeIf { it.isNotEmpty() }?.also {
                // Only the image stored under the key "0" gets a link.
                val image = it["0"]
                if (image != null) {
                    rt.append(TextHighlighter.buildImageLink(themeColor) {
                        // Reads the field when tapped, so the callback from the latest setComments
                        // call is used.
                        this.imageClick?.invoke(image)
                    })
                }
            }
            val authorName = TextHighlighter.buildUserName(identifier, comment.author, clickable)
            comment.commentAuthor?.also { targetName ->
                val targetAuthorName = TextHighlighter.buildUserName(identifier, targetName, clickable)
                // For author A replying to B, the prefix becomes "A", the reply string, "B", then
                // " : ".
                authorName.append(" ").append(context.getString(R.string.reply)).append(" ")
                authorName.append(targetAuthorName)
            }
            authorName.append(" : ")
            val coterie = SingleCoterieCache.getCoterie(identifier)
            commentText.setEndTextColor(coterie?.space?.theme_color)
            commentText.text = authorName.append(rt)
            parent.findViewById<TextExtraSpaceContainer2>(ViewIds.id.contentLayout).setOnLongClickListener {
                val view = parent.findViewById<EllipsizingTextView>(ViewIds.id.comment)
                // The lazily created popup is shared by all rows and copies the full text, author
                // prefix included.
                pop.show(view, identifier,
                        commentText.text)
                return@setOnLongClickListener true
            }
        }

        addView(parent)
    }

    /**
     * Holds its own reply, so each row reports the comment it shows.
     */
    private class CommentClickListener(private val commentClick: ((CommentReply)->Unit), private val reply: CommentReply) : View.OnClickListener {
        override fun onClick(v: View?) {
            commentClick(reply)
        }
    }
}

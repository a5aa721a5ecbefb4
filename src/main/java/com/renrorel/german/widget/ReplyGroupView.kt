/*
 * Fills this layout with reply rows for one comment thread, plus a trailing count row when the
 * total is larger than what is shown. Each bind call clears all children, stores the image
 * callback in a shared field and inflates one widget_view_reply row per item. Each row gets a
 * header span, then the text converted to rich text tinted with the coterie theme color for id,
 * then an image link when an image is stored under key "0". A long press opens one shared, lazily
 * created PasteCopyPopup with the rich body. A tap is passed to this view's own click handling.
 */
package com.renrorel.german.widget

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.CommentReply
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.utils.ImageUrlUtils as TextHighlighter

/**
 * 显示评论回复列表
 */

class ReplyGroupView : LinearLayout {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Shows at most the first 10 replies, and the count row only when total exceeds 10. With 25
     * replies and total 25 there are 10 rows plus a count row; with total 8 there are 8 rows and
     * none.
     */
    fun bindReplies(id: String, replies: List<CommentReply>, total: Int, clickImage: ((AttachmentImage) -> Unit)?) {
        imageClickListener = clickImage
        removeAllViews()
        // 最多显示 10 条评论
        replies.take(10).forEach {
            addReplyView(id, it)
        }
        if (total > 10) {
            addCommentCountView(total)
        }
    }

    /**
     * Unlike bindReplies, shows every item it is given and compares total with the list size. So 5
     * items with total 12 add a count row, while 5 with total 5 do not.
     */
    fun bindLessonComments(id: String, replies: List<LessonComment>, total: Int, clickImage: ((AttachmentImage) -> Unit)?) {
        imageClickListener = clickImage
        removeAllViews()
        replies.forEach {
            addLessonCommentView(id, it)
        }
        if (total > replies.size) {
            addCommentCountView(total)
        }
    }

    /**
     * Created on the first long press, then reused by every row of this view.
     */
    private val popLazy by lazy { PasteCopyPopup(context) }
    /**
     * Image links read this field when tapped, not when built, so the callback from the latest
     * bind applies.
     */
    private var imageClickListener: ((AttachmentImage) -> Unit)? = null

    private fun addReplyView(id: String, commentReply: CommentReply) {
        LayoutInflater.from(context).inflate(R.layout.widget_view_reply, this, false).also { commentView ->
            val comment = commentView.findViewById<EllipsizingTextView>(R.id.comment)
            val spannableStringBuilder = TextHighlighter.buildReplyHeader(commentReply)
            val coterie = SingleCoterieCache.instance.getCoterie(id)
            // If the coterie, its space or theme_color is null, the level-1 title color is used
            // instead. The raw, possibly null themeColor still goes to setEndTextColor.
            val themeColor = coterie?.space?.theme_color
            val color =
                themeColor?.color() ?: color(R.color.colorTitleTextLevel1)

            // 转换富文本信息
            val commentStr = RichTextConverter.buildRichText(id, TextHighlighter.formatText(commentReply.content, "\n"), color)
            // Only the image under key "0" is linked, even when there are several; if that key is
            // missing, nothing is appended.
            if (!commentReply.attachments?.images.isNullOrEmpty()) {
                commentReply.attachments?.images?.get("0")?.also { image ->
                    commentStr.append(
                            TextHighlighter.buildImageLink(color) {
                                imageClickListener?.invoke(image)
                            })
                }
            }
            commentView.findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).setOnLongClickListener {
                // The popup gets only the rich body, without the header span.
                popLazy.show(commentView.findViewById(ViewIds.comment), id, commentStr)
                return@setOnLongClickListener true
            }
            commentView.findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).setOnClickListener {
                // Forwards the tap so that a click listener set on the whole group also handles
                // taps on any row.
                performClick()
            }
            comment.setEndTextColor(themeColor)
            // append mutates the header builder, so the body follows the header in one spannable.
            comment.text = spannableStringBuilder.append(commentStr)
            addView(commentView)
        }
    }

    private fun addLessonCommentView(id: String, commentReply: LessonComment) {
        LayoutInflater.from(context).inflate(R.layout.widget_view_reply, this, false).also { commentView ->
            val comment = commentView.findViewById<EllipsizingTextView>(R.id.comment)
            val spannableStringBuilder = TextHighlighter.buildLessonCommentHeader(commentReply)
            val coterie = SingleCoterieCache.instance.getCoterie(id)
            val themeColor = coterie?.space?.theme_color
            val color =
                themeColor?.color() ?: color(context, R.color.colorTitleTextLevel1)

            // 转换富文本信息
            val commentStr = RichTextConverter.buildRichText(id, TextHighlighter.formatText(commentReply.commentStr, "\n"), color)
            commentReply.attachment?.images?.also { images ->
                if (images.isNotEmpty()) {
                    images["0"]?.also { image ->
                        commentStr.append(
                                TextHighlighter.buildImageLink(color) {
                                    imageClickListener?.invoke(image)
                                })
                    }
                }
            }
            commentView.findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).setOnLongClickListener {
                popLazy.show(commentView.findViewById(ViewIds.comment), id, commentStr)
                return@setOnLongClickListener true
            }
            commentView.findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).setOnClickListener {
                performClick()
            }
            comment.setEndTextColor(themeColor)
            // Unlike addReplyView, the combined header and body are trimmed of leading and
            // trailing whitespace.
            val allComment = spannableStringBuilder.append(commentStr).trim()
            comment.text = allComment
            addView(commentView)
        }
    }

    private fun addCommentCountView(total: Int) {
        LayoutInflater.from(context).inflate(R.layout.widget_view_comment_count, this, false).also { commentView ->
            val comment = commentView.findViewById<ClickTextView>(R.id.commentCount)
            val ss = string(context, R.string.reply_count)
            // reply_count is a format string filled with total.
            val format = String.format(ss, total)
            comment.text = format
            addView(commentView)
        }
    }
}

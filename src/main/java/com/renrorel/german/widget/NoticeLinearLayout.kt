/*
 * Renders a space's notice block: a title row with a total count, followed by up to three notice
 * rows, rebuilt from scratch on every bind(). Each row takes its text from the notice's title,
 * excerpt, link, attachments, goods or vote, and shows an unread dot. Clicks on the title group or
 * on a row pass through the same gates in order: the login redirect, the accessAllowed flag, then
 * member and space state read from SingleCoterieCache. A toast is shown at the first gate that
 * fails. Opening a notice marks it read on the model and hides its dot.
 */
package com.renrorel.german.widget

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.model.Notice
import com.renrorel.german.model.Notices
import com.renrorel.german.common.ext.getActivityFromView
import com.renrorel.german.common.ext.setAllOnClickListener
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.ui.common.RichTextConverter.buildRichText
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.notices.NoticesListActivity
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.redirectToLoginIfNeeded

class NoticeLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set on each bind() and read only when a click happens, so it reflects the latest bind rather
     * than the state when a row was built.
     */
    private var accessAllowed: Boolean = true // 是否允许在空间内操作

    lateinit var notices: Notices

    /**
     * Clears earlier rows first so repeated binds do not stack. notices must be assigned before
     * addTitleView, which reads its count. Rows stop after index 2, and the divider flag compares
     * against the full list size: with five notices the third row still gets a divider, while with
     * three the last row does not.
     */
    fun bind(data: Notices, identifier: String, coterieIdentifier: String?, allowed: Boolean) {
        removeAllViews()
        accessAllowed = allowed
        this.notices = data
        if (data.notices.isNotEmpty()) {
            visibility = VISIBLE
            addTitleView(identifier, coterieIdentifier)
            data.notices.forEachIndexed { index, it ->
                if (index > 2) {
                    return@forEachIndexed
                }
                addNoticeView(identifier, it, data.showUnRead, index == 0, index != data.notices.size - 1)
            }
        } else {
            visibility = GONE
        }
    }

    /**
     * 添加标题
     */
    private fun addTitleView(identifier: String, coterieIdentifier: String?) {
        // With attachToRoot true, inflate returns this layout itself, so the lookups below search
        // among its children; removeAllViews in bind() keeps these ids unique.
        val root = LayoutInflater.from(context).inflate(R.layout.layout_view_notice_title, this, true)
        val topTopic2AllGroup = root.findViewById<Group>(R.id.topTopic2AllGroup)
        val topTopicCount = root.findViewById<TextView>(R.id.topTopicCount)
        // A missing cache entry or missing space makes the click do nothing. Unlike a notice row,
        // any expired membership blocks the list, regardless of dates.
        topTopic2AllGroup.setAllOnClickListener(root) {
            val activity: Activity? = root.getActivityFromView()
            activity?.let { act ->
                if ((context as AppCompatActivity).redirectToLoginIfNeeded()) return@let
                if (!accessAllowed) {
                    context.showToast(context.string(R.string.enter_space_operation_new))
                } else {
                    val space = SingleCoterieCache.getCoterie(identifier)
                    space?.let {
                        it.me?.let { member ->
                            if (member.expired) {
                                context.showToast(context.string(R.string.try_after_renew_pay))
                                return@setAllOnClickListener
                            }
                        }
                        it.space?.let { basic ->
                            if (basic.blocked) {
                                context.showToast(context.string(R.string.try_after_unblocked))
                                return@setAllOnClickListener
                            }
                            NoticesListActivity.launch(act, identifier, coterieIdentifier)
                        }
                    }
                }
            }
        }
        // Shows at least the number of loaded notices; a count of 2 with 3 loaded notices displays
        // 3.
        topTopicCount.text = notices.count.coerceAtLeast(notices.notices.size).toString()
    }

    /**
     * 添加指定公告
     */
    private fun addNoticeView(
        identifier: String, notice: Notice, showUnRead: Boolean, first: Boolean, divider: Boolean
    ) {
        // Inflated detached with this parent's layout params, then appended by addView, so rows
        // follow the title in list order.
        val root = LayoutInflater.from(context).inflate(R.layout.layout_view_notice, this, false)

        val topTopicUnread = root.findViewById<View>(R.id.topTopicUnread)
        val topTopicContent = root.findViewById<TextView>(R.id.topTopicContent)
        val topTopicDivider = root.findViewById<View>(R.id.topTopicDivider)
        if (first) {
            // Negative top padding in raw pixels, applied only to the row directly under the
            // title.
            root.setPadding(0, -24, 0, 0)
        }

        topTopicDivider.setVisibleOrGone(divider)

        // Newlines become spaces so the excerpt reads as one run of text.
        val content = notice.excerpt?.replace("\n", " ")
        if (!notice.title.isNullOrEmpty()) topTopicContent.text = notice.title
        else if (TextUtils.isEmpty(content?.trim()) && notice.parsed_link == null) {
            val builder = StringBuilder()
            notice.goods?.let {
                if (it.items.orEmpty().size > 0) {
                    val goodInfo = it.items.orEmpty()[0]
                    if (goodInfo != null) {
                        builder.append(R.string.notice_goods.string())
                    }
                }
            }
            notice.attachments?.let {
                val fileCount = it.files?.size
                val imageCount = it.images?.size
                val audtioCount = it.audios?.size
                val videoCount = it.videos?.size
                if (videoCount != 0 && videoCount != null) {
                    builder.append(context.string(R.string.notice_video)).append(" ")
                }
                if (audtioCount != 0 && audtioCount != null) {
                    builder.append(context.string(R.string.notice_audio)).append(" ")
                }
                if (imageCount != 0 && imageCount != null) {
                    builder.append(context.string(R.string.notice_picture)).append(" ")
                }
                if (fileCount != 0 && fileCount != null) {
                    builder.append(context.string(R.string.notice_file))
                }
            }
            notice.goods?.let { goods ->
                if (goods.items.orEmpty().size > 0) {
                    goods.items.orEmpty()[0]?.let {
                        builder.append(it.goodsTitle)
                    }
                }
            }
            topTopicContent.text = builder
        } else {
            // The excerpt is rendered as rich text; if that comes out blank, the parsed link's
            // text is used instead, and a goods label is prefixed when a first goods item exists.
            var text = buildRichText(
                identifier, content, context.color(R.color.colorTitleTextLevel2), true, false, true
            )
            if (text.isBlank()) {
                text = buildRichText(
                    identifier, notice.parsed_link?.formatText, context.color(R.color.colorTitleTextLevel2), true, false, true
                )
            }
            val builder = SpannableStringBuilder()
            notice.goods?.let {
                if (it.items.orEmpty().size > 0) {
                    val goodInfo = it.items.orEmpty()[0]
                    if (goodInfo != null) {
                        builder.append(R.string.notice_goods.string())
                    }
                }
            }
            builder.append(text)
            topTopicContent.text = builder
        }

        // Applied last, so a vote's label and title replace whatever text the branches above set.
        notice.vote?.let {
            topTopicContent.text = R.string.notice_vote.string() + it.title
        }

        // The dot appears only when the list asks for unread markers and this notice is not yet
        // read.
        topTopicUnread.setVisible(showUnRead && !notice.read)

        // Uses the same gate order as the title click; the membership and space checks happen in
        // openNoticeDetail.
        root.setOnClickListener {
            if ((context as AppCompatActivity).redirectToLoginIfNeeded()) return@setOnClickListener
            if (!accessAllowed) {
                context.showToast(context.string(R.string.enter_space_operation_new))
                return@setOnClickListener
            } else openNoticeDetail(identifier, notice, topTopicUnread)
        }
        addView(root)
    }

    /**
     * An expired member is refused only for notices created after the expiry: with expire_ts 100,
     * a notice created at 150 shows the renew toast, while one created at 80 opens. A blocked
     * space refuses every notice. On success the read flag and dot are updated before launching,
     * so a later bind with the same data keeps the dot hidden. The detail screen is opened with
     * the space's own identifier.
     */
    private fun openNoticeDetail(identifier: String, notice: Notice, view: View) {
        val space = SingleCoterieCache.getCoterie(identifier)
        space?.let {
            it.me?.let { member ->
                if (member.expired && member.expire_ts < notice.created_ts) {
                    context.showToast(context.string(R.string.try_after_renew_pay))
                    return
                }
            }
            it.space?.let { basic ->
                if (basic.blocked) {
                    context.showToast(context.string(R.string.try_after_unblocked))
                    return
                }
                notice.read = true
                view.setVisible(false)
                CoterieDetailActivity.launch(
                    context as Activity, basic.identifier, notice.toTopic().id, from = "from_notice"
                )
            }
        }
    }
}

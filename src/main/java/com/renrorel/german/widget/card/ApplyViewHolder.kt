/*
 * Renders one join-request card in a list and keeps its colours and action buttons in step with
 * the request's state. A full bind (no payloads) loads the avatar, builds a two-name title sized
 * to the screen width, fills the time, body and amount lines, then applies the state styling. It
 * also tags the clickable views with the Apply and registers them with the holder's click
 * dispatch. A partial bind with a payload re-runs only the state styling, so text and avatar stay
 * as last bound. The private helpers share the cached labels and colours and the title width
 * limit.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.truncate
import com.renrorel.german.model.Apply
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

/**
 * Describe:加入申请，删除加入申请
 */
class ApplyViewHolder(containerView: View) : MoreViewHolder<Apply>(containerView) {

    private val context: Context = containerView.context

    /**
     * Resolved once per holder from the application context, so each recycled bind reuses them and
     * does no resource lookups in setIgnoreDeleteMode.
     */
    private val ignoreLabel: String = MyApp.instance.string(R.string.ignore)
    private val deleteLabel: String = MyApp.instance.string(R.string.delete)
    private val ignoreBgColor: Int = MyApp.instance.color(R.color.color_FF9F00)
    private val deleteBgColor: Int = MyApp.instance.color(R.color.colorAccent)

    /**
     * Carries the MoreInject annotation under the key noCircleName; when true, the time line shows
     * only the relative time and omits the space name.
     */
    @MoreInject("noCircleName")
    private var timeOnly = false
    /**
     * The maximum number of title characters that fit on one line. It starts at 12 and is
     * recomputed on every full bind before the nickname and space name are cut to fit.
     */
    private var titleCharLimit = 12

    /**
     * A non-empty payload list skips all text and image work and only refreshes state styling.
     * This assumes payloads[0] is an Apply, and the cast throws if it is anything else.
     */
    override fun bindData(data: Apply, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            val avatar = data.user?.avatar?.url
            // The resize suffix is derived from the avatar view itself and appended to the raw
            // URL. A null user or avatar makes the URL begin with the text null, and the circular
            // placeholder covers a failed load.
            GlideLoader.with(context)
                    .load(avatar + ImageUrlUtils.ossResizeSuffixForView(containerView!!.findViewById<AppCompatImageView>(ViewIds.avatar)))
                    .transform(CircleTransformation())
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .into(containerView!!.findViewById<AppCompatImageView>(ViewIds.avatar))

            val titlePaint = containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).paint
            // The width of one CJK glyph in the title's paint is used as the unit for every
            // character in the title. Latin text is counted as if each letter were that wide.
            val w: Float = titlePaint.measureText("发")
            // The space left after reserving dp2px(context, 180f) is divided by one glyph width.
            // For example, 540 px left and a 45 px glyph give a limit of 12, and toInt drops any
            // fraction.
            titleCharLimit = ((getScreenWidth(context) - dp2px(context, 180f)) / w).toInt();

            val nickName = data.user?.nickname
            var nickNameTruncated = ""
            if(null != nickName) {
                // Four characters are reserved for the fixed text that join_space_info places
                // around the names. With a limit of 12, a 10-character nickname gives 14 > 12, so
                // truncate is called with 12 - 4 - 1 = 7, leaving one slot for the ellipsis. A
                // null nickname stays an empty string.
                if((nickName.length + 4/*占位符*/) > titleCharLimit) {
                    nickNameTruncated = truncate(nickName, titleCharLimit - 4 - 1/*1个字符用于占位省略号*/)
                } else {
                    nickNameTruncated = nickName
                }
            }

            val spaceName = data.space?.name
            var spaceNameTruncated = ""
            if(null != spaceName) {
                // The space name is capped on its own against the full limit. A 15-character name
                // with a limit of 12 is passed to truncate with 11.
                if(spaceName.length > titleCharLimit) {
                    spaceNameTruncated = truncate(spaceName, titleCharLimit - 1/*1个字符用于占位省略号*/)
                } else {
                    spaceNameTruncated = spaceName
                }

                // This check uses the untruncated space name length. With a 7-character nickname
                // and a 5-character space, 7 + 4 + 5 = 16 > 12, so the space name moves to its own
                // line. A null space leaves the title's second slot empty and adds no break.
                if((nickNameTruncated.length + 4/*占位符*/ + spaceName.length) > titleCharLimit) {
                    spaceNameTruncated = "\n$spaceNameTruncated"
                }
            }

            val keywords = context.string(R.string.join_space_info)
            // join_space_info is expected to take the nickname and then the space name as its two
            // format arguments, in that order.
            val title = String.format(keywords, nickNameTruncated, spaceNameTruncated)
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setText(title)

            // The space name is formatted here directly, without the truncation applied to the
            // title.
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.time).setText(
                    if (timeOnly) "${TimeFormatUtils.formatTimeAgo(data.createdTs)}"
                    else "${data.space?.name} · ${TimeFormatUtils.formatTimeAgo(data.createdTs)}"
            )

            // The body row appears only when an answer exists. It then shows lastReplyContent if
            // that is non-null and otherwise falls back to the answer.
            if(data.answer.isNullOrBlank()) {
                containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).visibility = View.GONE
            } else {
                containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).visibility = View.VISIBLE
                val lastReplyContent = data.lastReplyContent
                if (null != lastReplyContent) {
                    containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setText(lastReplyContent)
                } else {
                    containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setText(data.answer)
                }
            }

            // The amount row is hidden for a null or blank amount. Because a recycled holder may
            // have hidden it earlier, visibility is set on both branches.
            if(data.amount.isNullOrBlank()) {
                containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).visibility = View.GONE
            } else {
                containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).visibility = View.VISIBLE
                containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setText(data.amount)
            }

            // Runs after the text is set so that the state colours apply to the freshly bound
            // title, body and money views.
            bindApplyState(data)

            // Each clickable view carries the Apply in its tag, so a click handler can read which
            // request was tapped from the view alone. The tags are rewritten on every full bind
            // because holders are recycled.
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).tag = data
            containerView!!.tag = data
            containerView!!.findViewById<AppCompatTextView>(ViewIds.ignore_delete).tag = data
            containerView!!.findViewById<AppCompatTextView>(ViewIds.delete).tag = data

            // Registers all four views, including the row itself, with MoreViewHolder's click
            // dispatch. This happens again on each full bind.
            addOnClickListener(containerView!!.findViewById<FrameLayout>(R.id.applyLayout))
            addOnClickListener(containerView!!)
            addOnClickListener(containerView!!.findViewById<AppCompatTextView>(R.id.ignore_delete))
            addOnClickListener(containerView!!.findViewById<AppCompatTextView>(R.id.delete))
        } else {
            bindApplyState(payloads[0] as Apply)
        }
    }

    private fun bindApplyState(data: Apply) {
        // Compares the state string to enum names. Only pending and replied switch the button to
        // Ignore and show a separate Delete button; every other value, including an unknown one,
        // shows only Delete.
        setIgnoreDeleteMode(data.newState == Apply.State.pending.name || data.newState == Apply.State.replied.name)

        // The request badge is made visible before branching because the closed branch hides it.
        // Without this reset, a recycled holder that last showed a closed request would lose its
        // badge.
        containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).visibility = View.VISIBLE
        if (data.newState == Apply.State.pending.name) {
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).setBackgroundDrawable(context.shapeDrawable(R.drawable.widget_join_request_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setTextColor(context.color(R.color.white_card_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setText(context.string(R.string.join_space_apply))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setTextColor(context.color(R.color.colorTitleTextLevel1))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setTextColor(context.color(R.color.colorContentText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setTextColor(context.color(R.color.colorTitleTextLevel2))
        } else if (data.newState == Apply.State.replied.name) {
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).setBackgroundDrawable(context.shapeDrawable(R.drawable.widget_join_request_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setTextColor(context.color(R.color.white_card_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setText(context.string(R.string.join_space_apply))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setTextColor(context.color(R.color.colorAssistText))
        } else if (data.newState == Apply.State.rejected.name) {
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).setBackgroundDrawable(context.shapeDrawable(R.drawable.widget_join_request_reject_ignore_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setTextColor(context.color(R.color.colorError))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setText(context.string(R.string.join_space_rejected))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setTextColor(context.color(R.color.colorAssistText))
        } else if (data.newState == Apply.State.ignored.name) {
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).setBackgroundDrawable(context.shapeDrawable(R.drawable.widget_join_request_reject_ignore_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setTextColor(context.color(R.color.color_F7B13E))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setText(context.string(R.string.join_space_ignored))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setTextColor(context.color(R.color.colorAssistText))
        } else if (data.newState == Apply.State.approved.name) {
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).setBackgroundDrawable(context.shapeDrawable(R.drawable.widget_join_request_reject_ignore_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setTextColor(context.color(R.color.color_AEAEAE))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setText(context.string(R.string.join_space_approved))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setTextColor(context.color(R.color.colorAssistText))
        } else if (data.newState == Apply.State.closed.name) {
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).visibility = View.GONE
        } else if (data.newState == Apply.State.overdued.name) {
            containerView!!.findViewById<FrameLayout>(ViewIds.applyLayout).setBackgroundDrawable(context.shapeDrawable(R.drawable.widget_join_request_reject_ignore_bg))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setTextColor(context.color(R.color.color_D1AFF2_100))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.applyStatus).setText(context.string(R.string.join_space_overdued))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.title).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.body).setTextColor(context.color(R.color.colorAssistText))
            containerView!!.findViewById<EmojiAppCompatTextView>(ViewIds.money).setTextColor(context.color(R.color.colorAssistText))
        }
    }

    /**
     * The ignore_delete view acts as two buttons. In ignore mode it reads Ignore on the first
     * cached colour and a separate delete view appears beside it. Otherwise it reads Delete on the
     * accent colour and the extra delete view is removed from layout.
     */
    private fun setIgnoreDeleteMode(flag: Boolean) {
        if(flag) {
            containerView!!.findViewById<AppCompatTextView>(ViewIds.delete).visibility = View.VISIBLE
            containerView!!.findViewById<AppCompatTextView>(ViewIds.ignore_delete).text = ignoreLabel
            containerView!!.findViewById<AppCompatTextView>(ViewIds.ignore_delete).setBackgroundColor(ignoreBgColor)
        } else {
            containerView!!.findViewById<AppCompatTextView>(ViewIds.delete).visibility = View.GONE
            containerView!!.findViewById<AppCompatTextView>(ViewIds.ignore_delete).text = deleteLabel
            containerView!!.findViewById<AppCompatTextView>(ViewIds.ignore_delete).setBackgroundColor(deleteBgColor)
        }
    }
}

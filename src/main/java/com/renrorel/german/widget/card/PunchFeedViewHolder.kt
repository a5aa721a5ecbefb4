/*
 * Binds one punch (check-in) activity card in a space feed and wires its four action rows to the
 * calendar, history, rank and setting listeners. bindData reads the space's cached detail, takes
 * its theme colour and hands drawing to bindActivity. bindActivity lays the card out one of two
 * ways, depending on whether the activity has a subject. Non-empty payloads take a partial path
 * that only redraws the activity and keeps the listeners from the last full bind. The space detail
 * is never stored; each access re-reads SingleCoterieCache by identifier.
 */
package com.renrorel.german.widget.card

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentMore
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.LinkCardView
import com.renrorel.german.widget.VerticalOffsetImageSpan
import com.renrorel.german.widget.punch.AttMoreView
import com.renrorel.german.widget.punch.PunchCheckView
import com.renrorel.german.widget.punch.PunchCheckView.CheckPosition
import com.renrorel.german.widget.punch.PunchSubjectAttView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_feed_punch)
class PunchFeedViewHolder(containerView: View) : MoreViewHolder<SpaceActivity>(containerView) {
    /**
     * This is the item view's context; the login fallbacks cast it to AppCompatActivity, so the
     * card must live in one.
     */
    private val context = containerView.context

    @MoreInject("identifier"
    )
    /**
     * Set through MoreInject; it keys the cache lookup and is passed to every child view, the rich
     * text conversion and each click listener.
     */
    var identifier: String = ""

    /**
     * When true, the partition line is hidden even for activities that belong to a partition.
     */
    @MoreInject("fromAreaFeed")
    private var fromAreaFeed: Boolean = false

    /**
     * Computed on every read rather than kept, so each caller sees the cache's current entry, or
     * null when the space is not cached.
     */
    private val detailResponse: CoterieDetailResponse? get() {
        return SingleCoterieCache.getCoterie(identifier)
    }

    init {

        // Registers the floating check view, the inline check view, the whole card and the content
        // block with the holder's click dispatch; the four action rows get their own listeners in
        // bindData instead.
        addOnClickListener(containerView.findViewById<PunchCheckView>(R.id.floatPunchLayout))

        addOnClickListener(containerView.findViewById<PunchCheckView>(R.id.punchLayout))

        addOnClickListener(containerView)
        addOnClickListener(containerView.findViewById<RelativeLayout>(R.id.punchContent))

    }

    override fun bindData(data: SpaceActivity, payloads: List<Any>) {
        val response = detailResponse
        val coterie = response?.space
        val themeColor = coterie?.theme_color

        // A partial update redraws only SpaceActivity payloads and returns before the listeners
        // below are rebuilt; payloads of other types are ignored, so a list holding none of them
        // redraws nothing.
        if (payloads.isNotEmpty()) {
            payloads.filterIsInstance<SpaceActivity>().forEach { spaceActivity ->
                bindActivity(spaceActivity, themeColor)
            }
            return
        }
        val activity = data
        bindActivity(activity, themeColor)

        // Each row gets a listener that captures this bind's data, which replaces whatever a
        // recycled holder carried from its previous item.
        containerView.findViewById<LinearLayout>(R.id.punch_setting_layout)
            .setOnClickListener(PunchSettingClickListener(this, data))

        containerView.findViewById<LinearLayout>(R.id.punch_calendar_layout)
            .setOnClickListener(PunchCalendarClickListener(this, data))

        containerView.findViewById<LinearLayout>(R.id.punch_topic_layout)
            .setOnClickListener(PunchHistoryClickListener(this, data))

        containerView.findViewById<LinearLayout>(R.id.punch_rank_layout)
            .setOnClickListener(PunchRankClickListener(this, data))

        // Re-reads the cache. With no member record (me is null), the four listeners just set are
        // replaced, so this block must stay after them: each row then only asks for login or shows
        // the join-space toast.
        val detailResponse = detailResponse
        if (detailResponse?.me == null) {
            containerView.findViewById<LinearLayout>(R.id.punch_rank_layout)
                .setOnClickListener {
                    // A true result means a login redirect began, so the toast is skipped.
                    if ((context as AppCompatActivity).redirectToLoginIfNeeded()) return@setOnClickListener
                    context.showToast(context.string(R.string.enter_space_operation_new))
                }

            containerView.findViewById<LinearLayout>(R.id.punch_topic_layout)
                .setOnClickListener {
                    if ((context as AppCompatActivity).redirectToLoginIfNeeded()) return@setOnClickListener
                    context.showToast(context.string(R.string.enter_space_operation_new))
                }

            containerView.findViewById<LinearLayout>(R.id.punch_calendar_layout)
                .setOnClickListener {
                    if ((context as AppCompatActivity).redirectToLoginIfNeeded()) return@setOnClickListener
                    context.showToast(context.string(R.string.enter_space_operation_new))
                }

            containerView.findViewById<LinearLayout>(R.id.punch_setting_layout)
                .setOnClickListener {
                    if ((context as AppCompatActivity).redirectToLoginIfNeeded()) return@setOnClickListener
                    context.showToast(context.string(R.string.enter_space_operation_new))
                }
        }


    }

    companion object {
        /**
         * Exposes the private detail lookup to the card's click listeners, which read expiry and
         * blocked state through it.
         */
        fun PunchFeedViewHolder.detailResponseOf(): CoterieDetailResponse? {
            return this.detailResponse
        }
    }

    /**
     * Holders are recycled, so each branch sets visibility, text and style on every view it uses,
     * undoing the other branch's layout.
     */
    private fun bindActivity(activity: SpaceActivity, themeColor: ThemeColor?) {
        val checkType = activity.checkType
        // Subject branch: the title and abstract come from the subject, the description is rich
        // text over up to two lines, and the floating check view replaces the inline one.
        activity.subject?.also { subject ->
            containerView.findViewById<AppCompatTextView>(R.id.punch_title)
                .text = subject.subjectTitle

            containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView).setVisible(
                subject.attachmentsList.isNotEmpty()
            )

            if (subject.attachmentsList.isNotEmpty()) {
                containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView)
                    .isNestedScrollingEnabled = false
                containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView)
                    .items = subject.attachmentsList

                // Only the first AttachmentMore in the list drives the more view; with none, that
                // view is hidden.
                val more = subject.attachmentsList.asSequence().filter {
                    it is AttachmentMore
                }.firstOrNull() as AttachmentMore?
                if (more != null) {
                    containerView.findViewById<AttMoreView>(R.id.more)
                        .setVisible(true)
                    containerView.findViewById<AttMoreView>(R.id.more).bindAttachmentMore(more)
                } else {
                    containerView.findViewById<AttMoreView>(R.id.more)
                        .setVisible(false)
                }
            } else {
                containerView.findViewById<AttMoreView>(R.id.more)
                    .setVisible(false)
            }
            containerView.findViewById<AppCompatTextView>(R.id.punch_user_count).setVisible(false)
            containerView.findViewById<AppCompatTextView>(R.id.punch_user_count_subject).setVisible(true)
            containerView.findViewById<AppCompatTextView>(R.id.punch_user_count_subject).text = String.format(MyApp.instance.string(R.string.punch_user_count), activity.userCount)
            // A space without a theme colour passes accent colour 0 to the rich text converter.
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text = RichTextConverter.buildRichText(
                coterieId = identifier,
                body = subject.subjectAbstract,
                accentColor = themeColor?.color() ?: 0
            )
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setTypeface(null, Typeface.NORMAL)
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setSingleLine(false)
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).textSize = 15f
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setTextColor(MyApp.instance.color(R.color.colorContentText))
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setMaxLines(2)
            containerView.findViewById<AppCompatTextView>(R.id.punch_type).text = MyApp.instance.string(R.string.punch_today_theme)

            containerView.findViewById<PunchCheckView>(R.id.punchLayout).setVisible(false)

            containerView.findViewById<LinkCardView>(R.id.linkCard1).setVisible(subject.parsed_link != null)
            subject.parsed_link?.also { parsedLink ->
                val coterieDetailResponse = detailResponse
                val coterie = coterieDetailResponse?.space
                // Unlike the rich text above, the link card falls back to colorAccent when the
                // space has no theme colour.
                val color = coterie?.theme_color?.color() ?: containerView.context.color(R.color.colorAccent)
                containerView.findViewById<LinkCardView>(R.id.linkCard1).bindParsedLink(identifier, parsedLink, color)
            }

            containerView.findViewById<PunchCheckView>(R.id.floatPunchLayout).setVisible(true)
            // Subject cards bind the floating check view with FEED_WITH_SUBJECT, while the plain
            // branch binds the inline view with FEED; both pass the same identifier, activity,
            // check type and day range.
            containerView.findViewById<PunchCheckView>(R.id.floatPunchLayout).bindCheckState(
                identifier,
                activity,
                checkType,
                CheckPosition.FEED_WITH_SUBJECT,
                activity.dayRange,
                fromFeed = true
            )
        } ?: run {
            // Runs only when subject is null, because also returns the non-null subject; the card
            // then shows the activity's own title, a bold one-line description and the inline
            // check view.
            containerView.findViewById<AttMoreView>(R.id.more)
                .setVisible(false)
            containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView).setVisible(false)

            containerView.findViewById<AppCompatTextView>(R.id.punch_user_count).setVisible(true)
            containerView.findViewById<AppCompatTextView>(R.id.punch_user_count_subject).setVisible(false)

            // The style is reset here because the subject branch sets normal weight, 15sp and two
            // lines on the same view.
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setTypeface(null, Typeface.BOLD)

            containerView.findViewById<AppCompatTextView>(R.id.punch_title).text = activity.title
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).textSize = 13f
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setTextColor(MyApp.instance.color(R.color.colorCardBgLevel2))
            containerView.findViewById<AppCompatTextView>(R.id.punch_user_count).text = String.format(
                MyApp.instance.string(R.string.punch_user_count),
                activity.userCount
            )
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text = activity.description
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setSingleLine(true)
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setMaxLines(1)
            containerView.findViewById<AppCompatTextView>(R.id.punch_type).text = MyApp.instance.string(R.string.punch)

            containerView.findViewById<PunchCheckView>(R.id.punchLayout).setVisible(true)
            containerView.findViewById<LinkCardView>(R.id.linkCard1).setVisible(false)


            containerView.findViewById<PunchCheckView>(R.id.floatPunchLayout).setVisible(false)
            containerView.findViewById<PunchCheckView>(R.id.punchLayout).bindCheckState(
                identifier,
                activity,
                checkType,
                CheckPosition.FEED,
                activity.dayRange,
                fromFeed = true
            )
        }

        // A null partition hides punch_partition_info, so it does not show the visibility and
        // text from whatever item was bound before.
        activity.partition?.also { partition ->
            if (fromAreaFeed) {
                containerView.findViewById<AppCompatTextView>(R.id.punch_partition_info).visibility = View.GONE
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.punch_partition_info).visibility = View.VISIBLE

                // The partition name is formatted into the resource template before the dot is
                // drawn over its first character.
                val partitionString = string(R.string.punch_partition_info).format(partition.name)

                val spanText = SpannableString(partitionString)
                var shape: GradientDrawable = GradientDrawable()
                shape.shape = GradientDrawable.OVAL
                shape.setColor(context.color(R.color.colorAssistText))
                shape.setBounds(0, 0, context.dp2px(4f), context.dp2px(4f))
                var layer = LayerDrawable(arrayOf<Drawable>(shape))
                layer.setLayerInset(0, context.dp2px(6f), 0, context.dp2px(6f), 0)
                layer.setBounds(0, 0, context.dp2px(16f), context.dp2px(4f))
                var imgSpan = VerticalOffsetImageSpan(layer, DynamicDrawableSpan.ALIGN_BASELINE)
                // The span replaces the text's first character with the drawable. A 4dp oval is
                // inset 6dp on each side of a 16dp-wide layer, so the dot sits centred with 6 + 4
                // + 6 = 16dp.
                spanText.setSpan(imgSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

                containerView.findViewById<AppCompatTextView>(R.id.punch_partition_info)
                    .text = spanText
            }
        } ?: run {
            containerView.findViewById<AppCompatTextView>(R.id.punch_partition_info).visibility = View.GONE
        }

        // This runs after both branches have set the text, so an empty abstract or description
        // hides the line instead of leaving a gap.
        containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setVisible(
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text.isNotBlank()
        )
    }
}

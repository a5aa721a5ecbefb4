/*
 * Renders one Subject as a history list item, with a title, attachments, a two-line ellipsized
 * abstract, a date line and an optional parsed link card. bindData does a full bind unless
 * payloads are present. In that case only bindSubject runs, once for each Subject payload, and the
 * date, link card and click wiring are left as they were. The link card and the rich-text abstract
 * are coloured from SingleCoterieCache, looked up by the injected identifier. When no theme colour
 * is found, colorAccent is used.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentMore
import com.renrorel.german.model.Subject
import com.renrorel.german.ui.common.RichTextConverter
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.LinkCardView
import com.renrorel.german.widget.punch.AttMoreView
import com.renrorel.german.widget.punch.PunchSubjectAttView
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_view_theme_history_item)
class ThemeHistoryViewHolder(containerView: View) :
    MoreViewHolder<Subject>(containerView) {

    /**
     * Set through the MoreInject key "identifier" and empty until then. It is used for the coterie
     * colour lookup and passed to rich-text and link binding.
     */
    @field:MoreInject("identifier")
    private var identifier = ""

    private val context: Context = containerView.context

    override fun bindData(data: Subject, payloads: List<Any>) {

        // Partial update: only the subject parts carried by the payloads are rebound
        if (payloads.isNotEmpty()) {
            val subjectPayload = payloads.filterIsInstance<Subject>()
            subjectPayload.forEach { bindSubject(it) }
            return
        }

        bindSubject(data)

        data.subjectDate?.let { date ->
            containerView.findViewById<AppCompatTextView>(R.id.punch_theme_date).let {
                // A non-zero status appends the formatted user count after the date, as "date ·
                // count". Status 0 shows only the date.
                if (data.subjectStatus != 0) {
                    it.text =
                        "$date · ${context.string(
                            R.string.punch_user_count
                        ).format(data.userCount)}"
                } else {
                    it.text = data.subjectDate
                }
            }

        }

        // Visibility is set on every full bind, so a recycled view hides the card when parsed_link
        // is null.
        containerView.findViewById<LinkCardView>(R.id.linkCard).setVisible(data.parsed_link != null)
        data.parsed_link?.let {
            containerView.findViewById<LinkCardView>(R.id.linkCard).apply {
                val themeColor = SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()
                    ?: (this@ThemeHistoryViewHolder.context).color(R.color.colorAccent)
                bindParsedLink(identifier, it, themeColor)
            }
        }

        // Taps inside the attachment view are forwarded as a click on the whole item, so they get
        // the same handling as tapping the item.
        containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView).setParentCallback(object : PunchSubjectAttView.Companion.TouchCallback {
            override fun onTap() {
                this@ThemeHistoryViewHolder.containerView.performClick()
            }
        })

        addOnClickListener(containerView)

        // The more button is registered as its own clickable view, alongside the item itself.
        addOnClickListener(containerView.findViewById<AppCompatImageView>(R.id.theme_more))
    }

    private fun bindSubject(itemModel: Subject) {
        containerView.findViewById<AppCompatTextView>(R.id.punch_title).text = itemModel.subjectTitle
        containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView).setVisible(itemModel.attachmentsList.isNotEmpty())
        containerView.findViewById<AttMoreView>(R.id.more).setVisible(itemModel.attachmentsList.isNotEmpty())

        // Attachment views are only filled when attachments exist. The visibility calls above
        // already hide them otherwise.
        if (itemModel.attachmentsList.isNotEmpty()) {
            containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView).isNestedScrollingEnabled = false
            containerView.findViewById<PunchSubjectAttView>(R.id.punchSubjectView).items = itemModel.attachmentsList
            // Only the first AttachmentMore in the list drives the more view. Without one, the
            // more view is hidden.
            val temp = itemModel.attachmentsList.asSequence().filter { it is AttachmentMore }.firstOrNull()
            if (temp != null) {
                containerView.findViewById<AttMoreView>(R.id.more).apply {
                    this.setVisible(true)
                    this.bindAttachmentMore(temp as AttachmentMore)
                }
            } else {
                containerView.findViewById<AttMoreView>(R.id.more).setVisible(false)
            }
        }

        val themeColor = SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()
            ?: MyApp.instance.color(R.color.colorAccent)

        // Cleared first so a recycled view does not keep the previous subject's text when
        // subjectAbstract is null.
        containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text = ""
        itemModel.subjectAbstract?.let {
            // Room for two lines of text, minus the width of three characters
            val textAreaWidth = containerView.findViewById<AppCompatTextView>(R.id.punch_desc).paint.textSize * 3
            // Example: a 1080px screen with 32dp at density 3 (96px) gives width 984. A 42px text
            // size gives textAreaWidth 126. So totalWidth is 1968 - 126 = 1842px before the
            // ellipsis.
            val width = getScreenWidth(context) - context.dp2px(32f)
            val totalWidth = (width * 2) - textAreaWidth
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text = TextUtils.ellipsize(
                RichTextConverter.buildRichText(identifier, it, themeColor),
                containerView.findViewById<AppCompatTextView>(R.id.punch_desc).paint,
                totalWidth,
                TextUtils.TruncateAt.END
            )
        }

        // When present, a precomputed themeSpannableString replaces the ellipsized abstract.
        itemModel.themeSpannableString?.let {
            containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text = it
        }

        containerView.findViewById<AppCompatTextView>(R.id.punch_desc).isSingleLine = false
        containerView.findViewById<AppCompatTextView>(R.id.punch_desc).maxLines = 2
        // Hidden when neither source produced non-blank text.
        containerView.findViewById<AppCompatTextView>(R.id.punch_desc).setVisible(containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text.isNotBlank())
    }
}

/*
 * Binds a title row from a PunchHeightItemTitle, setting its text, size, optional line spacing,
 * background and color. A title containing "<em>" becomes rich text tinted with the theme color of
 * the coterie cached under the injected identifier. Two titles that equal specific string
 * resources get a special background or two-color spans. Order matters because the later text
 * assignments overwrite the earlier ones.
 */
package com.renrorel.german.widget.card

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.PunchHeightItemTitle
import com.renrorel.german.utils.ImageUrlUtils
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class PunchHeightTitleHolder constructor(containerView: View) :
    MoreViewHolder<PunchHeightItemTitle>(containerView) {

    private val context = containerView.context

    /**
     * MoreViewHolder injects this under the key "identifier"; it stays empty if nothing is
     * injected.
     */
    @MoreInject("identifier") private var identifier = ""

    override fun bindData(data: PunchHeightItemTitle, payloads: List<Any>) {

        if (data.title.contains("<em>")) {
            val response = SingleCoterieCache.instance.getCoterie(identifier)
            // If the cache has no entry or no theme color, no text is set here.
            response?.space?.theme_color?.let {
                (a(R.id.titleText) as EmojiAppCompatTextView).text =
                    ImageUrlUtils.buildRichText(data.title, it.color(), true)
            }
        } else {
            (a(R.id.titleText) as EmojiAppCompatTextView).text = data.title
        }

        (a(R.id.titleText) as EmojiAppCompatTextView).textSize = data.size
        // A value of 0 keeps the default spacing; otherwise lineHeight is added as extra spacing
        // with a multiplier of 1.
        if (data.lineHeight != 0) {
            (a(R.id.titleText) as EmojiAppCompatTextView).setLineSpacing(data.lineHeight.toFloat(), 1f)
        }

        // Only the title that equals select_user_add gets colorWindowBg; every other title gets
        // colorWindowGreyBg.
        if (data.title == containerView.context.string(R.string.select_user_add)) {
            containerView.setBackgroundColor(color(R.color.colorWindowBg))
        } else {
            containerView.setBackgroundColor(context.color(R.color.colorWindowGreyBg))
        }
        if (data.title == context.string(R.string.active_introduce_choice)) {
            val text = context.string(R.string.active_introduce_choice)
            val ss = SpannableString(text)
            val purpleColorSpan = ForegroundColorSpan(context.color(R.color.colorSettingText))
            val greyColorSpan = ForegroundColorSpan(context.color(R.color.colorAssistText))

            // The indexes are fixed: characters 0 to 2 get colorSettingText, index 3 keeps the
            // default color, and index 4 to the end gets colorAssistText, so the string needs at
            // least 4 characters. setTextColor is not called in this branch.
            ss.setSpan(purpleColorSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            ss.setSpan(greyColorSpan, 4, ss.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            (a(R.id.titleText) as EmojiAppCompatTextView).text = ss
        } else {
            (a(R.id.titleText) as EmojiAppCompatTextView).setTextColor(data.color)
            // Plain titles are set again here, and rich "<em>" text set earlier is kept.
            if (!data.title.contains("<em>")) {
                (a(R.id.titleText) as EmojiAppCompatTextView).text = data.title
            }
        }

        // The whole row is registered for click handling.
        addOnClickListener(itemView)
    }
}

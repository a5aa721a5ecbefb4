/*
 * Renders one live-chat text message as a single styled bubble with optional level and VIP icons,
 * then the formatted nickname and message text. The fields marked with MoreInject receive values
 * injected under those keys, and bindData reads them when it binds a row. bindData picks the
 * bubble style from havePpt and builds a SpannableStringBuilder in which placeholder text is
 * covered by image spans. It then lays a bold, colored, clickable span over the nickname and sets
 * LinkMovementMethod so that span receives taps.
 */
package com.renrorel.german.ui.home.coterie.live

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.utils.chatRoomLevelIconDrawable as createLevelIconDrawable
import com.renrorel.german.utils.chatRoomVipDrawable as createVipDrawable
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.CenteredImageSpan
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.item_live_chat_text_message.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.item_live_chat_text_message)
class LiveChatTextMessageHolder(view: View) : MoreViewHolder<ImMessageItem>(view) {

    /**
     * When true, rows use the grey bubble with content-colored text and non-VIP nicknames in
     * content color. When false, rows use the dark bubble with white text and translucent-white
     * nicknames.
     */
    @MoreInject("havePPT")
    var havePpt = false
        private set

    @MoreInject("identifier")
    private var identifier = ""

    /**
     * Called with the bound item when the nickname is tapped. If it is null, taps on the nickname
     * do nothing.
     */
    @MoreInject("ClickNick")
    var nickClickListener: ((ImMessageItem) -> Unit)? = null
        private set

    /**
     * Both bubble backgrounds are built once per holder with a 12dp corner radius and are reused
     * on every bind.
     */
    private val greyBackground: GradientDrawable = view.context.createGradientDrawable(
                    dp2pxFloat(12f),
                    color(R.color.colorWindowGreyBg))

    private val darkBackground: GradientDrawable = view.context.createGradientDrawable(
            dp2pxFloat(12f),
            color(R.color.color_000000_c0))

    private val contentTextColor: Int = color(R.color.colorContentText)

    private val whiteColor: Int = color(R.color.color_FFFFFF)



    companion object {
        // Placeholder text that gets covered by the level / VIP image spans
        private var levelPlaceholder = "#uvwLevel#"
        private var vipPlaceholder = "#uvwVip#"
        // Position i holds the icon for level i + 1, covering levels 1 to 50.
        val levelIcons: Array<Int> = arrayOf(
                R.drawable.icon_level_1,
                R.drawable.icon_level_2,
                R.drawable.icon_level_3,
                R.drawable.icon_level_4,
                R.drawable.icon_level_5,
                R.drawable.icon_level_6,
                R.drawable.icon_level_7,
                R.drawable.icon_level_8,
                R.drawable.icon_level_9,
                R.drawable.icon_level_10,
                R.drawable.icon_level_11,
                R.drawable.icon_level_12,
                R.drawable.icon_level_13,
                R.drawable.icon_level_14,
                R.drawable.icon_level_15,
                R.drawable.icon_level_16,
                R.drawable.icon_level_17,
                R.drawable.icon_level_18,
                R.drawable.icon_level_19,
                R.drawable.icon_level_20,
                R.drawable.icon_level_21,
                R.drawable.icon_level_22,
                R.drawable.icon_level_23,
                R.drawable.icon_level_24,
                R.drawable.icon_level_25,
                R.drawable.icon_level_26,
                R.drawable.icon_level_27,
                R.drawable.icon_level_28,
                R.drawable.icon_level_29,
                R.drawable.icon_level_30,
                R.drawable.icon_level_31,
                R.drawable.icon_level_32,
                R.drawable.icon_level_33,
                R.drawable.icon_level_34,
                R.drawable.icon_level_35,
                R.drawable.icon_level_36,
                R.drawable.icon_level_37,
                R.drawable.icon_level_38,
                R.drawable.icon_level_39,
                R.drawable.icon_level_40,
                R.drawable.icon_level_41,
                R.drawable.icon_level_42,
                R.drawable.icon_level_43,
                R.drawable.icon_level_44,
                R.drawable.icon_level_45,
                R.drawable.icon_level_46,
                R.drawable.icon_level_47,
                R.drawable.icon_level_48,
                R.drawable.icon_level_49,
                R.drawable.icon_level_50)
    }

    override fun bindData(data: ImMessageItem, payloads: List<Any>) {
        // Caps the bubble at the screen width minus 123dp in total. For example, at density 2 a
        // 720px-wide screen gives 720 - 160 - 40 - 46 = 474px.
        messageContent.maxWidth = (messageContent.context.getScreenWidth() - 80f.dp2px() - 20f.dp2px() - 23f.dp2px())
        if (havePpt) {
            messageContent.background = greyBackground

            messageContent.setTextColor(contentTextColor)
        } else {
            messageContent.background = darkBackground

            messageContent.setTextColor(whiteColor)
        }

        // Uses the sender when userInfo or its nickname is null. The clickable span below assumes
        // the formatted string begins with this name.
        var newContent = String.format(string(R.string.live_chat_message), data.userInfo?.nickname
                ?: data.sender, data.getText())

        val builder = SpannableStringBuilder()
        var levelDrawable: LayerDrawable? = null
        var vipDrawable: LayerDrawable? = null
        // Offset where the formatted text starts, which moves past any placeholders appended
        // before it.
        var start = 0

        data.userInfo?.let {
            levelDrawable = it.createLevelIconDrawable(containerView.context)
            if (it.isVip) {
                vipDrawable = it.createVipDrawable(containerView.context)
            }
        }


        // The level placeholder is 10 characters and the VIP placeholder is 8. So start is 10 with
        // only a level icon, 8 with only VIP, and 18 with both.
        if (levelDrawable != null) {
            builder.append(levelPlaceholder)
            start = start + levelPlaceholder.length
        }
        if (vipDrawable != null) {
            builder.append(vipPlaceholder)
            start = start + vipPlaceholder.length
        }
        builder.append(newContent)

        if (levelDrawable != null) {
            // The level placeholder is always appended first when present, so its span is fixed at
            // 0 to 10.
            builder.setSpan(CenteredImageSpan(levelDrawable!!, 17),
                    0,
                    levelPlaceholder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (vipDrawable != null) {
            // The VIP placeholder sits at offset 0 or 10 depending on whether a level icon came
            // first, so its position is looked up. It precedes the message text, so the first
            // match is the appended placeholder.
            builder.setSpan(CenteredImageSpan(vipDrawable!!, 17),
                    builder.indexOf(vipPlaceholder),
                    builder.indexOf(vipPlaceholder) + vipPlaceholder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                nickClickListener?.invoke(data)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // VIP users get the accent color. Everyone else, including rows without userInfo,
                // gets the havePpt-dependent color.
                val nickNameColor = data.userInfo?.let {
                    if (it.isVip) color(R.color.colorAccent) else color(if (havePpt) R.color.colorContentText else R.color.color_FFFFFF_99)
                } ?: color(if (havePpt) R.color.colorContentText else R.color.color_FFFFFF_99)
                ds.color = nickNameColor
                ds.isUnderlineText = false
                ds.typeface = Typeface.DEFAULT_BOLD
            }
        },
                start,
                start + (data.userInfo?.nickname ?: data.sender)?.length.let { if (it == null) 0 else it } + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


        messageContent.text = builder
        // Without a link movement method, the ClickableSpan never receives touch events.
        messageContent.movementMethod = LinkMovementMethod.getInstance()

        // Also registers the whole bubble with the list library's click handling, separate from
        // the nickname span.
        addOnClickListener(messageContent)
    }


}

/*
 * Renders a "user joined" notice for one UserInfo as a single styled text bubble. Each bind picks
 * the bubble background and text colour from the injected havePpt flag and the user's VIP status.
 * It then builds a spannable string of placeholder tags followed by the formatted join text. Image
 * spans draw the level and VIP icons over those tags, and a colour span highlights the end of the
 * text. Backgrounds and colours are built once per holder and reused on every bind.
 */
package com.renrorel.german.ui.home.coterie.live

import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.chatRoomLevelIconDrawable as createLevelIconDrawable
import com.renrorel.german.utils.chatRoomVipDrawable as createVipDrawable
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.CenteredImageSpan
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.item_live_chat_join_message.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.item_live_chat_join_message)
class JoinMessageHolder(view: View) : MoreViewHolder<UserInfo>(view) {

    /**
     * This value is set through the library's MoreInject under the key "havePPT", not by bindData,
     * and it stays false unless injected. It switches the bubble between the grey/dark text styles
     * and the cyan/teal highlight.
     */
    @MoreInject("havePPT")
    private var havePpt = false

    /**
     * Both rounded backgrounds are created once per holder with a 12dp corner radius, and each
     * bind only reassigns one of them.
     */
    private val greyBackground =  view.context.createGradientDrawable(12f.dp2pxFloat(), color(R.color.colorWindowGreyBg))

    private val darkBackground = view.context.createGradientDrawable(12f.dp2pxFloat(), color(R.color.color_000000_c0))

    private val textColor = color(R.color.colorContentText)

    private val whiteTextColor = color(R.color.color_FFFFFF)

    private val tealColor = color(R.color.color_00BCB8)

    private val cyanColor = color(R.color.color_00FFFA)

    companion object {

        // These are the placeholder texts inserted into the string so an image span has characters
        // to replace.
        private var levelTag = "#uvwLevel#"

        private var vipTag = "#uvwVip#"

        private val levelIcons = arrayOf(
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
            R.drawable.icon_level_50
        )

    }

    override fun bindData(data: UserInfo, payloads: List<Any>) {
        // The width cap is the screen width minus 80 + 20 + 23 = 123dp. On a 360dp-wide screen,
        // for example, the text gets at most 237dp.
        messageContent
            .maxWidth =
            messageContent.context.getScreenWidth() - 80f.dp2px() - 20f.dp2px() - 23f.dp2px()
        // VIP users always get the accent colour. Non-VIP users get the content text colour on the
        // grey bubble and white on the dark one.
        if (havePpt) {
            messageContent.background = greyBackground
            if (data.is_vip) {
                messageContent.setTextColor(color(R.color.colorAccent))
            } else {
                messageContent.setTextColor(textColor)
            }
        } else {
            messageContent.background = darkBackground
            if (data.is_vip) {
                messageContent.setTextColor(color(R.color.colorAccent))
            } else {
                messageContent.setTextColor(whiteTextColor)
            }
        }

        val ssb = SpannableStringBuilder()

        var levelDrawable: LayerDrawable? = null
        var vipDrawable: LayerDrawable? = null

        // The UserInfo fields are repackaged into the IM extended-info type so the shared level
        // and VIP drawable helpers can be reused.
        val tencentImUvwExtendedFieldInfoUserInfo = TencentImUvwExtendedFieldInfoUserInfo(role = data.role, isVip = data.is_vip, nickname = data.nickname, memberId = data.id, level = data.level)

        levelDrawable = tencentImUvwExtendedFieldInfoUserInfo.createLevelIconDrawable(containerView.context)

        if (tencentImUvwExtendedFieldInfoUserInfo.isVip) {
            vipDrawable = tencentImUvwExtendedFieldInfoUserInfo.createVipDrawable(containerView.context)
        }

        // Placeholder tags are later covered by the icon spans
        levelDrawable?.apply {
            ssb.append(levelTag)
        }


        // The VIP tag is appended only when a VIP drawable exists, after the level tag and before
        // the join text. The result is either "levelTag vipTag text", "levelTag text", "vipTag
        // text" or just "text".
        vipDrawable?.apply {
            ssb.append(vipTag)
        }
        ssb.append(formatJoinText(data.nickname))


        if (levelDrawable != null) {
            // Starting at 0 is correct only because the level tag is appended first, and under the
            // same non-null condition as this span.
            ssb.setSpan(
                CenteredImageSpan(levelDrawable, 17),
                0,
                levelTag.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        if (vipDrawable != null) {
            vipDrawable.let {
                // indexOf finds the placeholder rather than any matching text in the nickname,
                // because the VIP tag is appended before the nickname.
                ssb.setSpan(
                    CenteredImageSpan(it, 17),
                    ssb.indexOf(vipTag),
                    ssb.indexOf(vipTag) + vipTag.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // Only the last two characters of the built string get the highlight colour: cyan on the
        // grey bubble, teal on the dark one. The end is inclusive, so text typed at the end would
        // take the colour too.
        ssb.setSpan(
            ForegroundColorSpan((if (havePpt) cyanColor else tealColor)),
            ssb.length - 2,
            ssb.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        messageContent.text = ssb
    }

    /**
     * Nicknames longer than five characters are cut to five plus "...". For example, "Alexander"
     * becomes "Alexa..." while "Maria" stays whole. The result is inserted into the localized join
     * template.
     */
    private fun formatJoinText(content: String): String {
         if (content.length > 5) {
            return String.format(string(R.string.live_user_join_in), content.substring(0, 5) + "...")
        }
        return String.format(string(R.string.live_user_join_in), content)
    }


}

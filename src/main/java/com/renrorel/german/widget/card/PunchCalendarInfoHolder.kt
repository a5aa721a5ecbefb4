/*
 * Fills the header card of a punch calendar page from a PunchCalendarInfoResponse. It shows the
 * user's nickname with VIP styling, a circular avatar, a summary of continuous and total punch-ins
 * built from the punch_info string, and the role badge. The summary string is formatted with the
 * continuous count first and the total count second, and any HTML markup in it is rendered as
 * styled text. Whether the back row and its divider appear depends on isMyCalendarPage.
 */
package com.renrorel.german.widget.card

import android.text.Html
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.PunchCalendarInfoResponse
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.extension.setVipNickName as setVipName
import com.renrorel.german.extension.truncate
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class PunchCalendarInfoHolder(containerView: View) :
    MoreViewHolder<PunchCalendarInfoResponse>(containerView) {

    @MoreInject("identifier")
    private var identifier: String = ""

    /**
     * The name text is first set to the plain nickname, and setVipName then replaces it. It
     * receives the nickname cut by truncate(12), or an empty string when the nickname is null.
     */
    override fun bindData(data: PunchCalendarInfoResponse, payloads: List<Any>) {
        (a(R.id.calendarInfoName) as EmojiAppCompatTextView).text = data.userInfo.nickname
        (a(R.id.calendarInfoName) as EmojiAppCompatTextView).setVipName(
            data.userInfo.is_vip,
            data.userInfo?.nickname?.truncate(12) ?: "",
            identifier,
            maxWidth = dp2px(15f)
        )

        // The avatar is loaded from its URL, cropped to a circle, and falls back to the default
        // head drawable as a placeholder.
        GlideLoader.load(a(R.id.calendarInfoAvatar) as AppCompatImageView)
            .url(data.userInfo.avatar.url)
            .transform(CircleTransformation())
            .placeHolder(R.drawable.svg_select_user_head_img_default_img)
            .into(a(R.id.calendarInfoAvatar) as AppCompatImageView)

        (a(R.id.calendarInfoDesc) as EmojiAppCompatTextView).text = Html.fromHtml(
            MyApp.instance
                .string(R.string.punch_info)
                .format(
                    data.dakaContinuCount, data.dakaTotalCount
                )
        )

        // The badge is bound only when a role exists; with a null role it is hidden, so a
        // recycled view keeps no earlier badge.
        data.userInfo.role?.let {
            it.bindRoleBadge(a(R.id.calendarInfoAvatarBadge) as AppCompatImageView, 22)
        } ?: run { a(R.id.calendarInfoAvatarBadge)!!.visibility = View.GONE }

        // On the user's own calendar page, the divider and the back row are hidden. Otherwise both
        // are explicitly set to VISIBLE, so a recycled view does not keep an earlier hidden state.
        if (data.isMyCalendarPage) {
            a(R.id.layoutViewLine)!!.visibility = View.GONE
            (a(R.id.calendarInfoBack) as LinearLayout).visibility = View.GONE
        } else {
            a(R.id.layoutViewLine)!!.visibility = View.VISIBLE
            (a(R.id.calendarInfoBack) as LinearLayout).visibility = View.VISIBLE
            // Only the back row gets a click listener here, so it cannot be clicked on the user's
            // own page.
            addOnClickListener(a(R.id.calendarInfoBack) as LinearLayout)
        }
        // The avatar and the whole info row are registered for clicks on every bind, whichever
        // page is shown.
        addOnClickListener(a(R.id.calendarInfoAvatar) as AppCompatImageView)
        addOnClickListener(a(R.id.calendarInfo) as LinearLayout)
    }
}

/*
 * Binds one live-broadcast item (Public) to a list row. It first reads the current member's id,
 * role and theme colour from SingleCoterieCache for the injected coterieId. It then styles the
 * status icon, labels, audience count, time text and action button by broadcastStatus, and loads
 * the guest avatar and cover through GlideLoader. Finally it stores the item as the tag of the
 * minimize button, the action button and the whole row, and registers all three for clicks, so a
 * click handler can read the item back from the clicked view.
 */
package com.renrorel.german.ui.home.coterie.live

import android.view.View
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.TimeFormatUtils.formatLiveBackDuration
import com.renrorel.german.extension.TimeFormatUtils.formatLiveTime
import com.renrorel.german.extension.formatThousands
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.visible
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_live_list.*
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_live_list)
class CoterieLiveViewHolder(containerView: View) :
        MoreViewHolder<Public>(containerView) {

    private val context = containerView.context
    /**
     * Filled through the MoreInject key "identifier". If the cache holds no coterie for this id,
     * userId falls back to an empty id, isAdmin is false and the colour falls back to colorAccent.
     */
    @MoreInject("identifier")
    private var coterieId = ""
    @MoreInject("show_minimize")
    private var showMinimize = false
    override fun bindData(data: Public, payloads: List<Any>) {
        val userId = SingleCoterieCache.getCoterie(coterieId)?.me?.id
                ?: ""
        // The let runs on a nullable role without a safe call, so a missing coterie or member
        // gives a null role. A null role matches neither admin role, so isAdmin is false.
        val isAdmin = SingleCoterieCache.getCoterie(coterieId)?.me?.role.let { role -> role == UserRole.admin ||
                role == UserRole.co_admin }
        val isSelf = userId == data.guestId
        val coterieColor = SingleCoterieCache.getCoterie(coterieId)?.space?.theme_color?.color()
                ?: color(R.color.colorAccent)

        // The replay cover appears only when the broadcast is a replay (3) and playbackStatus is
        // 2.
        replayCover.visible = data.playbackStatus == 2 && data.broadcastStatus == 3
        // Rows are recycled, so the action, price labels and action colours are reset on every
        // bind. Each status branch below then overrides them.
        action.visible = true
        payStatus.visible = false
        payFree.visible = false
        action.background = context.createGradientDrawable(dp2pxFloat(16f), dp2px(1.5f), coterieColor)
        action.setTextColor(coterieColor)

        // broadcast status: 1 upcoming, 2 live, 3 replay, 4 paused
        when (data.broadcastStatus) {
            1 -> {
                liveStatusIcon.setImageDrawable(context.getSvgDrawable(R.drawable.svg_live_icon_prepare))
                liveStatus.text = string(R.string.live_predict)
                // Only a viewer who is neither the guest nor an admin sees sign-up wording. For
                // example, an enrolled viewer sees "already signed up", and the guest always sees
                // "enter live".
                action.text = if (!isSelf && !isAdmin) {
                    if (data.enroll)
                        string(R.string.live_already_sign_up)
                    else
                        string(R.string.live_sign_up_now)
                } else {
                    string(R.string.enter_live)
                }

                // An enrolled regular viewer gets a grey outline and text. Everyone else keeps the
                // coterie colour set above.
                action.background = context.createGradientDrawable(dp2pxFloat(16f),
                        dp2px(1.5f),
                        if (!isSelf && !isAdmin && data.enroll) color(R.color.colorAssistText)
                        else coterieColor)
                action.setTextColor(if (!isSelf && !isAdmin && data.enroll) color(R.color.colorAssistText)
                else coterieColor)
                livePeople.text = String.format(string(R.string.live_sign_up_count), data.appointedCount)
                liveTime.text = formatLiveTime(data.appointedStartTime)
            }
            2 -> {
                liveStatusIcon.setImageDrawable(context.getSvgDrawable(R.drawable.svg_live_icon_living))
                liveStatus.text = string(R.string.living)
                action.text = if (!isSelf && !isAdmin) string(R.string.live_play_now) else string(R.string.enter_live)
                livePeople.text = String.format(string(R.string.live_show_count), data.watchCount)
                liveTime.text = string(R.string.living2)
            }
            3 -> {
                liveStatusIcon.setImageDrawable(context.getSvgDrawable(R.drawable.svg_live_icon_replay))
                liveStatus.text = string(R.string.live_playback)
                // A replay has no action button. Price text shows only for chargeMode 2 and the
                // free label only for chargeMode 1, so any other mode shows neither. The count
                // here uses appointedCount, not watchCount.
                action.visible = false
                payStatus.visible = data.chargeMode == 2
                payFree.visible = data.chargeMode == 1
                payStatus.text = formatThousands(data.price)
                livePeople.text = String.format(string(R.string.live_show_count), data.appointedCount)
                liveTime.text = formatLiveBackDuration(data.duration)
            }
            // A paused broadcast reuses the live wording for the action and time. Only the icon
            // and status label differ.
            4 -> {
                liveStatusIcon.setImageDrawable(context.getSvgDrawable(R.drawable.svg_live_icon_pause))
                liveStatus.text = string(R.string.living_paused)
                action.text = if (!isSelf && !isAdmin) string(R.string.live_play_now) else string(R.string.enter_live)
                livePeople.text = String.format(string(R.string.live_show_count), data.watchCount)
                liveTime.text = string(R.string.living2)
            }
        }

        liveTitle.text = data.title
        // The resize suffix is worked out from the target view and appended to the URL. The avatar
        // is cropped to a circle, and the default head image covers both the loading and failure
        // cases.
        GlideLoader.with(context).load(data.guestAvatar + ImageUrlUtils.ossResizeSuffixForView(guestIcon))
                .transform(CircleTransformation())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .error(R.drawable.svg_select_user_head_img_default_img)
                .into(guestIcon)
        GlideLoader.with(context).load(data.cover + ImageUrlUtils.ossResizeSuffixForView(liveImage))
                .error(R.drawable.live_image_cover)
                .transform(CenterCrop(), RoundTransformation(dp2pxFloat(2f)))
                .into(liveImage)
        guestName.text = data.guestName
        containerView.background = context.createGradientDrawable(dp2pxFloat(8f), color(R.color.colorCardBgLevel1))
        // The minimize button is hidden while live (2) or paused (4). For example, with
        // showMinimize true and status 3 it is shown.
        liveMinimize.visible = showMinimize && data.broadcastStatus != 2 && data.broadcastStatus != 4
        liveMinimize.tag = data
        action.tag = data
        containerView.tag = data
        addOnClickListener(liveMinimize)
        addOnClickListener(action)
        addOnClickListener(containerView)
    }
}

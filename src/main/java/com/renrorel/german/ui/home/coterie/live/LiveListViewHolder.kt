/*
 * Binds one live-session card in a list: status badge, title, guest avatar, cover, audience and
 * income text, and price tags are all derived from a single Public item each time bindData runs.
 * The status fields, mainly broadcastStatus, decide both what the card shows and which actions its
 * overflow menu offers. Picking a menu entry closes the menu and routes by the entry's title to a
 * private helper. Each helper asks for confirmation in an AskDialog and only then calls the
 * activity-scoped LiveListViewModel, so changes reach the server through that shared model rather
 * than through this holder.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.TimeFormatUtils.formatLiveTime
import com.renrorel.german.extension.formatThousands
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.renrorel.german.ui.home.coterie.live.data.isGeneratePlayback
import com.renrorel.german.ui.home.coterie.live.viewModel.liveCardRedirectTo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.loadLine
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_live_list.*
import com.werb.library.link.LayoutID
import com.werb.library.action.MoreClickListener
import com.werb.library.annotation.MoreInject
import com.werb.library.link.RegisterItem
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation

/**
 * The holder assumes its view's context is an AppCompatActivity; the casts below for dialogs, the
 * view model and navigation throw a ClassCastException otherwise.
 */
@LayoutID(R.layout.layout_live_list)
class LiveListViewHolder(
    containerView: View
) : MoreViewHolder<Public>(containerView) {

    /**
     * Kept as a field so menu item clicks can dismiss it; every press of the more button builds a
     * new dialog and replaces this reference.
     */
    var menuDialog: ListDialog? = null

    private val context: Context = containerView.context
    /**
     * Scoped to the activity, so every card in the same activity shares one LiveListViewModel
     * instance; it is created lazily, on the first confirmed action.
     */
    private val liveViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity)[LiveListViewModel::class.java]
    }

    /**
     * Annotated for injection under the key "identifier"; the private setter leaves that injection
     * as the only outside way to set it, and the empty default is used until then.
     */
    @MoreInject("identifier")
    var meId = ""
        private set

    override fun bindData(data: Public, payloads: List<Any>) {

        // Read once per bind and passed to the pause, resume, preview and replay helpers; it
        // becomes an empty string when the cache has no coterie or no member for meId.
        val userId = SingleCoterieCache.getCoterie(meId)?.me?.id ?: ""

        // The cache is checked again at click time, so a user who joins after binding is routed to
        // the live card instead of getting the join dialog; status 3 replaces this listener
        // further down.
        containerView.setOnClickListener {
            SingleCoterieCache.getCoterie(meId)?.me?.let {
                (context as AppCompatActivity).liveCardRedirectTo(meId, it.id, data.liveId)
            } ?: context.showJoinSpaceDialog(meId)
        }

        replayCover.setVisible(data.isGeneratePlayback())

        // A status other than 1, 2, 3 or 4 matches no branch, leaving the icon, status and time
        // views as the previous item bound to this recycled holder left them.
        when (data.broadcastStatus) {
            // not started yet
            1 -> {
                liveStatusIcon.setImageDrawable(
                    context.getSvgDrawable(R.drawable.svg_live_icon_prepare)
                )
                // The status text follows annunciateStatus: 1 selects wait_live_un_preview, any
                // other value wait_live_preview, matching the menu, which offers open_preview only
                // when the value is 1.
                liveStatus.text = string(
                    if (data.annunciateStatus == 1) {
                        R.string.wait_live_un_preview
                    } else {
                        R.string.wait_live_preview
                    }
                )
                liveTime.text = data.appointedStartTime.formatLiveTime()
            }
            // living
            2 -> {
                liveStatusIcon.setImageDrawable(
                    context.getSvgDrawable(R.drawable.svg_live_icon_living)
                )
                liveStatus.text = string(R.string.living)
                liveTime.text = string(R.string.living2)
            }
            // paused
            4 -> {
                liveStatusIcon.setImageDrawable(
                    context.getSvgDrawable(R.drawable.svg_live_icon_pause)
                )
                liveStatus.text = string(R.string.living_paused)
                liveTime.text = string(R.string.living2)
            }
            // ended, replay
            3 -> {
                liveStatusIcon.setImageDrawable(
                    context.getSvgDrawable(R.drawable.svg_live_icon_replay)
                )
                liveStatus.text = string(R.string.live_playback)
                // Overrides the listener set above, so for an ended live a tap opens the replay
                // only when playbackStatus is 3 and otherwise does nothing, without the join
                // dialog.
                containerView.setOnClickListener {
                    if (data.playbackStatus == 3) {
                        ReplayLiveActivity.start(context as AppBaseActivity, meId, data.liveId)
                    }
                }
                liveTime.text = string(R.string.live_over)
            }
        }

        // Created per bind so its closure captures this item's data and userId; MenuFeedCard
        // entries registered with it report clicks here.
        val menuItemClick = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                super.onItemClick(view, position)
                menuDialog?.dismiss()
                // Each item's tag is expected to hold the Menu it was built from; routing then
                // compares its title to string resources, so every label added below must match
                // one of these branches exactly to trigger an action. The cancel entry matches
                // none and only dismisses the dialog.
                val menu = view.tag as Menu
                val title = menu.title
                when (title) {
                    string(R.string.close_preview) -> {
                        closePreview(data, userId)
                    }
                    string(R.string.open_preview) -> {
                        openPreview(data, userId)
                    }
                    string(R.string.edit_live_info) -> {
                        CreateLiveActivity.openLiveUpdate(context as AppCompatActivity, meId, data.liveId)
                    }
                    string(R.string.finish_live) -> {
                        endLive(data)
                    }
                    string(R.string.close_live) -> {
                        closeLive(data)
                    }
                    string(R.string.pause_live) -> {
                        pauseLive(data, userId)
                    }
                    string(R.string.resume_live) -> {
                        resumeLive(data, userId)
                    }
                    string(R.string.invisible_replay) -> {
                        hideReplay(data, userId)
                    }
                    string(R.string.visible_replay) -> {
                        showReplay(data, userId)
                    }
                }
            }
        }
        liveMore.setOnClickListener {
            // For an ended live with playbackStatus 2 the more button does nothing and no menu is
            // built.
            if (data.playbackStatus == 2 &&
                data.broadcastStatus == 3) return@setOnClickListener

            // Registration must precede loadData so the adapter can render the Menu items; the
            // order of loadData calls is the on-screen order, with the live title first and cancel
            // last.
            menuDialog = ListDialog.newInstance().apply {
                adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, menuItemClick))
                val menuAdapter = adapter
                addTitleItem(data.title)
                when (data.broadcastStatus) {
                    1 -> {
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.edit_live_info),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                        // annunciateStatus 1 offers open_preview and any other value
                        // close_preview, so the label is always the opposite of the current
                        // preview setting.
                        menuAdapter.loadData(
                            Menu(
                                string(
                                    if (data.annunciateStatus == 1) {
                                        R.string.open_preview
                                    } else {
                                        R.string.close_preview
                                    }
                                ), MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.close_live),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                    2 -> {
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.edit_live_info),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.pause_live),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.finish_live),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                    4 -> {
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.edit_live_info),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.resume_live),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.finish_live),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                    3 -> {
                        menuAdapter.loadData(
                            Menu(
                                string(R.string.edit_live_info),
                                MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                        // The same toggle pattern for replays: replayStatus 1 offers
                        // visible_replay, any other value invisible_replay.
                        menuAdapter.loadData(
                            Menu(
                                string(
                                    if (data.replayStatus == 1) {
                                        R.string.visible_replay
                                    } else {
                                        R.string.invisible_replay
                                    }
                                ), MyApp.instance.color(R.color.colorTitleTextLevel1)
                            )
                        )
                    }
                }
                // A separator line goes between the status-specific actions and the cancel entry.
                loadLine(menuAdapter)
                menuAdapter.loadData(
                    Menu(
                        string(R.string.cancel),
                        MyApp.instance.color(R.color.colorAccent)
                    )
                )
            }

            // Shown through the activity's support fragment manager under the tag "cardDialog".
            menuDialog?.show(
                (containerView.context as AppCompatActivity).supportFragmentManager,
                "cardDialog"
            )
        }

        liveTitle.text = data.title

        // The resize suffix computed for the target view is appended to the avatar URL; the
        // default head image covers both loading and a null model.
        GlideLoader.with(context)
            .load(data.guestAvatar + ImageUrlUtils.ossResizeSuffixForView(guestIcon))
            .transform(CircleTransformation())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .fallback(R.drawable.svg_select_user_head_img_default_img)
            .into(guestIcon)

        // The cover has only a fallback, so it has no placeholder during loading; it is
        // center-cropped, then given 2dp rounded corners.
        GlideLoader.with(context)
            .load(
                data.cover
                    + ImageUrlUtils.ossResizeSuffixForView(liveImage)
            )
            .fallback(R.drawable.live_image_cover)
            .transform(CenterCrop(), RoundTransformation(2F.dp2pxFloat()))
            .into(liveImage)

        guestName.text = data.guestName
        // Cleared first because a recycled holder may still show the previous item's income; it is
        // filled only when the condition below holds.
        liveIncome.text = ""
        val strBuilder = StringBuilder()
        // Status 1 formats appointedCount into admin_live_list_desc; 2 and 4 format watchCount,
        // and every other status formats appointedCount, both into live_show_count. For example,
        // status 4 with watchCount 120 formats 120.
        if (data.broadcastStatus == 1) {
            strBuilder.append(
                string(R.string.admin_live_list_desc).format(data.appointedCount)
            )
        } else {
            when (data.broadcastStatus) {
                2, 4 -> {
                    strBuilder.append(
                        string(R.string.live_show_count)
                            .format(data.watchCount)
                    )
                }
                else -> {
                    strBuilder.append(
                        string(R.string.live_show_count)
                            .format(data.appointedCount)
                    )
                }
            }
        }
        // Income is hidden only when total is 0 or less and chargeMode is 1. For example,
        // chargeMode 1 with total 0 stays empty, while chargeMode 2 with total 0 still shows the
        // text formatted with 0.
        if (data.total > 0 || data.chargeMode != 1) {
            liveIncome.text = string(R.string.people_already_sign_and_total)
                .format(data.total)
        }
        livePeople.text = strBuilder.toString()
        liveMore.setVisible(true)
        action.setVisible(false)
        // chargeMode 2 shows the price and 1 shows the free tag; any other value hides both.
        payStatus.setVisible(data.chargeMode == 2)
        payFree.setVisible(data.chargeMode == 1)
        payStatus.text = data.price.formatThousands()

        // Both backgrounds use the same 8dp corner radius, so the semi-transparent replay overlay
        // matches the card's shape.
        containerView.background = context.createGradientDrawable(
            8F.dp2pxFloat(),
            color(R.color.colorCardBgLevel1)
        )

        replayCover.background =
            context.createGradientDrawable(
                8F.dp2pxFloat(),
                color(R.color.color_000000_58)
            )
    }

    /**
     * 暂停直播弹窗
     */
    private fun pauseLive(
        data: Public,
        meId: String
    ) {
        // The confirmation uses the activity's fragment manager, so it survives only as long as
        // that activity; the meId parameter here receives userId from bindData and shadows the
        // property.
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_pause_live)
        askDialog.message = string(R.string.want_pause_live_desc)
        askDialog.sureClick {
            // Runs only if the user confirms; the live id comes first and the user id second, the
            // reverse of the closeLive and endLive calls.
            liveViewModel.pauseLive(data.liveId, meId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 恢复直播
     */
    private fun resumeLive(
        data: Public,
        meId: String
    ) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_resume_live)
        askDialog.message = string(R.string.want_resume_live_desc)
        askDialog.sureClick {
            // Same confirm-then-call flow as pausing, with the live id first and the userId passed
            // from bindData second.
            liveViewModel.resumeLive(data.liveId, meId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 打开回放
     */
    private fun showReplay(
        data: Public,
        meId: String
    ) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_visible_replay)
        askDialog.message = string(R.string.want_visible_replay_desc)
        askDialog.sureClick {
            // The third argument 2 is used for making the replay visible, 1 for hiding it below.
            liveViewModel.openReplay(data.liveId, meId, 2)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 关闭回放
     */
    private fun hideReplay(
        data: Public,
        meId: String
    ) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_invisible_replay)
        askDialog.message = string(R.string.want_invisible_replay_desc)
        askDialog.sureClick {
            // Uses the same view model call as showReplay, with 1 instead of 2.
            liveViewModel.openReplay(data.liveId, meId, 1)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 关闭直播
     */
    private fun closeLive(
        data: Public
    ) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_close_live)
        askDialog.message = string(R.string.want_close_live_desc)
        askDialog.sureClick {
            // Unlike the helpers above, this passes the injected meId property rather than userId,
            // and it passes it first, before the live id.
            liveViewModel.closeLive(meId, data.liveId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 结束直播
     */
    private fun endLive(
        data: Public
    ) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_end_live)
        askDialog.message = string(R.string.want_end_live_desc)
        askDialog.sureClick {
            // Same argument order as closeLive: the injected meId first, then the live id.
            liveViewModel.endLive(meId, data.liveId)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 关闭预告
     */
    private fun closePreview(
        data: Public,
        meId: String
    ) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_close_preview)
        askDialog.message = string(R.string.want_close_preview_desc)
        askDialog.sureClick {
            // openPreview with 1 is used to close the preview; openPreview below passes 2 to open
            // it, mirroring the replay pair.
            liveViewModel.openPreview(data.liveId, meId, 1)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 开启预告
     */
    private fun openPreview(
        data: Public,
        meId: String
    ) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val askDialog = AskDialog.newInstance()
        askDialog.title = string(R.string.want_open_preview)
        askDialog.message = string(R.string.want_open_preview_desc)
        askDialog.sureClick {
            // Passes 2 with the same live id and user id order that closePreview uses.
            liveViewModel.openPreview(data.liveId, meId, 2)
        }
        askDialog.show(fragmentManager, AskDialog::class.java.simpleName)
    }

}

/*
 * Gives CoterieSettingFragment and its item listener the call names they use, each forwarding to a
 * fragment member, a view model property, a model constructor or the share dispatcher without
 * adding logic of its own. The view model getters go through ViewModelProvider, so for the same
 * owner they return the instance already stored there. The update checker's factory, built with a
 * fresh UpdateRepository, is used only when the activity holds no checker yet. The MeItem,
 * SettingItemRight, Division, SettingItemTitle and ShareData functions map their positional
 * arguments onto named parameters of the model constructors. isUpdatePending and unreadBadge read
 * and write fragment fields directly.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.Context
import android.text.SpannableString
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.api.persistence.CheckNewVersionViewModel
import com.renrorel.german.api.repository.UpdateRepository
import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.model.Division
import com.renrorel.german.model.MeItem
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel
import com.renrorel.german.network.viewmodel.SystemViewModel
import com.renrorel.german.proxy.ShareApp
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.german.ui.im.ImConversationViewModel
import com.renrorel.german.ui.me.MyWalletActivity

// The forms CoterieSettingFragment (the home screen's space/settings tab) and CoterieSettingItemListener call.

/** Leaving the space [identifier] from the exit dialog. */
internal fun CoterieSettingFragment.quitSpace(identifier: String) = leave(identifier)

/**
 * Returns the fragment's field as it stands, so callers must handle the null case themselves.
 */
internal fun CoterieSettingFragment.readIdentifier(): String? = identifier

/**
 * Scoped to the fragment, not the activity, so every call within the fragment's lifetime yields
 * the same SpaceMemberViewModel, and it is separate from any activity-scoped one.
 */
internal fun CoterieSettingFragment.getUserVm(): SpaceMemberViewModel =
        ViewModelProvider(this)[SpaceMemberViewModel::class.java]

/** The fragment's system view model (the same instance as its own). */
internal val CoterieSettingFragment.systemVm: SystemViewModel
    get() = ViewModelProvider(this)[SystemViewModel::class.java]

/** The update checker of the host activity (the same instance as the fragment's own). */
internal val CoterieSettingFragment.newVersionVm: CheckNewVersionViewModel
    get() = ViewModelProvider(requireActivity(), CheckNewVersionViewModel.CheckNewVersionViewModelFactory(UpdateRepository()))
            .get(CheckNewVersionViewModel::class.java)

/**
 * Typed as LiveData, so callers going through this name can only observe the VIP detail, not post
 * to it.
 */
internal fun VipViewModel.getVipDetailData(): LiveData<VipDetail> = vipDetailData

/**
 * Same read-only view for the conversation unread count that feeds the notification row's badge.
 */
internal fun ImConversationViewModel.getUnreadCount(): LiveData<Int> = unreadCount

/** Whether the checker has found a newer version. */
internal fun CheckNewVersionViewModel.getNewVersionData(): LiveData<Boolean>? = loading

/** A check the user asked for (the result is shown even when it is not forced). */
internal fun CheckNewVersionViewModel.checkUpdate() = checkVersion(true)

/** The share channels of a space. */
internal fun ShareDispatcher.shareChannels(): ArrayList<String> = getCoterieShareTargets()

/**
 * Property forms of the response's own predicate functions; each access calls the function again,
 * so nothing is cached here and the three values are read independently.
 */
internal val MemberCheckResponse.isFreeMember: Boolean get() = isFreeMember()
internal val MemberCheckResponse.isRefundable: Boolean get() = isRefundable()
internal val MemberCheckResponse.isNotRefundable: Boolean get() = isNotRefundable()

/** Opens the wallet; the wallet is the user's own, whatever the space. */
internal fun MyWalletActivity.Companion.start(context: Context, identifier: String) =
        start(context as? android.app.Activity)

/**
 * A row of the single-app "me" list: [label] with [icon]; [unreadCount] is its badge, [lineVisible] its divider
 * and [noticeDot] the new-version dot. [enter] is the arrow every such row shows.
 */
internal fun MeItem(
        icon: Int,
        label: String,
        enter: Boolean = true,
        unreadCount: Int? = null,
        lineVisible: Boolean = false,
        noticeDot: Boolean = false
): MeItem = MeItem(icon, label, num = unreadCount, newVersion = noticeDot, showDivision = lineVisible)

/** The notification row with its badge [num]; [redIconShow] draws the badge as the red dot. */
internal fun MeItem(icon: Int, name: String, num: Int?, redIconShow: Boolean): MeItem =
        MeItem(icon, name, num, showUnreadDot = redIconShow)

/** A right-hand row whose value is the styled [info]. */
internal fun SettingItemRight(title: String, info: SpannableString?): SettingItemRight =
        SettingItemRight(title, descSpan = info)

/** A divider of [BGCOLor], [height] high, with a line of [lineColor] when [bShowline]. */
internal fun Division(BGCOLor: Int?, height: Int?, bShowline: Boolean, lineColor: Int): Division =
        Division(BGCOLor, height, line = bShowline, dividerColor = lineColor)

/** A section title; [align] is the title's text size. */
internal fun SettingItemTitle(title: String, color: Int, align: Float, backgroundColor: Int?): SettingItemTitle =
        SettingItemTitle(title, color, size = align, backgroundColor = backgroundColor)

/** The app's own link share (the share sheet of the settings list). */
internal fun ShareData(shareTo: String, shareType: String, app: ShareApp): ShareData =
        ShareData(shareTo = shareTo, shareType = shareType, shareApp = app)

/** Set when the user asked for the version check, so its result is shown. */
internal var CoterieSettingFragment.isUpdatePending: Boolean
    get() = updatePending
    set(value) { updatePending = value }

/** The unread count the notification row shows. */
internal var CoterieSettingFragment.unreadBadge: Int?
    get() = lastUnreadCount
    set(value) { lastUnreadCount = value }

/** The shortcut a title row of the settings list stands for (its view's tag). */
enum class ShortcutType { WORK_NOTICE, COURSE, ASKS, EVENT, RESERVATIONS, FAVORITES, LIVE_VIDEOS }

/** Opens WeChat (the "follow us" row, after its text has been copied); nothing happens without WeChat. */
internal class OpenWechatAction {
    /**
     * Uses the application instance as the context, so the launch does not depend on which screen
     * is in front.
     */
    fun openWechat() {
        // An application context is not an activity, so the flag added below is needed for
        // startActivity to be allowed from it.
        val context = com.renrorel.german.MyApp.instance
        context.packageManager.getLaunchIntentForPackage("com.tencent.mm")?.let { intent ->
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry, and the let block is skipped in that case.
            context.startActivity(intent)
        }
    }
}

/** The share sheet of the "recommend the app" row: the app's own link share, as the settings list's share sheet does it. */
internal class ShareRecommendListener(
        dialog: com.renrorel.german.widget.ShareTopicDialog,
        context: Context,
        listener: CoterieSettingItemListener
) : com.renrorel.german.widget.ShareTopicDialog.ShareGroupFilter.ShareItemClickListener by
        CoterieSettingFragment.CoterieSettingItemListener.ShareSelectListener(
                dialog, context, CoterieSettingFragment.CoterieSettingItemListener(listener.fragment))

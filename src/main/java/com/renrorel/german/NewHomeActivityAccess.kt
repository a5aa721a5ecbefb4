/*
 * Top-level forwarders that let helper classes reach NewHomeActivity's members through plain
 * function calls; each one reads or writes the activity directly and keeps no state of its own.
 */
package com.renrorel.german

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.renrorel.german.ui.im.ImConversationViewModel
import com.renrorel.german.widget.navigation.BottomTabView

/*
 * The home screen's state as its helper classes (NoticeRouteCoroutine, SpaceDeleteObserver) read it:
 * accessors of NewHomeActivity's own members, in the form those helpers call them.
 */

internal val NewHomeActivity.navigationTab: BottomTabView
    get() = findViewById(R.id.navigationTab)

internal fun getJumpNotifyType(activity: NewHomeActivity): String? = activity.jumpNotifyType

internal fun getIdentifier(activity: NewHomeActivity): String = activity.identifier

internal fun getDefaultPartitionId(activity: NewHomeActivity): String = activity.defaultPartitionId

internal fun isFromDeepLink(activity: NewHomeActivity): Boolean = activity.fromDeepLink

/**
 * Writes straight to the activity, so its next deep-link check sees whatever value was set last.
 */
internal fun setFromDeepLink(activity: NewHomeActivity, fromDeepLink: Boolean) {
    activity.fromDeepLink = fromDeepLink
}

internal fun getChatListViewModel(activity: NewHomeActivity): ImConversationViewModel = activity.chatListViewModel

/**
 * Runs showCoterieTabsNow at once, on the caller's thread.
 */
internal fun showCoterieTabs(activity: NewHomeActivity) = activity.showCoterieTabsNow()

internal fun findTabFragment(activity: NewHomeActivity, index: Int): NavHostFragment? = activity.findTabFragmentAt(index)

/**
 * Without a bundle, the destination is navigated to with null arguments.
 */
internal fun navigateHomeTab(activity: NewHomeActivity, destId: Int, bundle: Bundle? = null) =
    activity.navigateHomeTabTo(destId, bundle)

internal fun navigateImTab(activity: NewHomeActivity, destId: Int, bundle: Bundle? = null) =
    activity.navigateImTabTo(destId, bundle)

/** The chat list follows the space the home screen shows. */
internal fun ImConversationViewModel.setCurrentSpace(identifier: String) = fetchSession(identifier)

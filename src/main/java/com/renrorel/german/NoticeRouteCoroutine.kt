/*
 * Waits briefly, opens the screen that matches the activity's pending notice jump type, and then
 * opens the default partition's area feed when one applies. The observer supplies the host
 * activity, whose tab bar and navigation helpers every branch uses. The response supplies the
 * space identifier and partition list. Because invoke suspends, it must be called from a
 * coroutine.
 */
package com.renrorel.german

import android.os.Bundle

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.ui.notify.NotifyFragmentArgs
import com.renrorel.german.utils.BundleKeys

import kotlinx.coroutines.delay

internal class NoticeRouteCoroutine(
    private val coterieDetailResponse: CoterieDetailResponse,
    private val observer: NewHomeActivity.CoterieActionObserver,
    private val observeValue: Pair<CoterieDetailResponse?, Boolean?>
) {

    suspend operator fun invoke() {
        // Suspends for 500 ms without blocking the thread before any navigation state is read.
        delay(500)
        val activity = observer.activity
        val jumpNotifyType = getJumpNotifyType(activity)
        // Cases are matched against enum constant names; a null or unknown type falls to the empty
        // else branch, and only the partition step below runs.
        when (jumpNotifyType) {
            // The mine notices live under the home tab, so its fragment's own
            // controller is used rather than the home tab helper.
            NewNoticeType.mine.name -> {
                activity.navigationTab.selectTab(
                    activity.homeTabIndex)
                // Both type and title are put in the bundle before NotifyFragmentArgs.fromBundle
                // reads it, and the title is always empty.
                val args = Bundle()
                args.putString("type", NewNoticeType.mine.name)
                args.putString("title", "")
                val extras = NotifyFragmentArgs.fromBundle(args).toBundle()
                findTabFragment(activity, activity.homeTabIndex)?.navController?.navigate(
                    R.id.NotifyFragment, extras)
            }
            // uvw_helper, uvw_team and notification_helper differ only in the type string: each
            // selects the IM tab and sends NotifyFragment through navigateImTab.
            NewNoticeType.uvw_helper.name -> {
                activity.navigationTab.selectTab(
                    activity.imTabIndex)
                val args = Bundle()
                args.putString("type", NewNoticeType.uvw_helper.name)
                args.putString("title", "")
                val extras = NotifyFragmentArgs.fromBundle(args).toBundle()
                navigateImTab(activity, R.id.NotifyFragment, extras)
            }
            NewNoticeType.uvw_team.name -> {
                activity.navigationTab.selectTab(
                    activity.imTabIndex)
                val args = Bundle()
                args.putString("type", NewNoticeType.uvw_team.name)
                args.putString("title", "")
                val extras = NotifyFragmentArgs.fromBundle(args).toBundle()
                navigateImTab(activity, R.id.NotifyFragment, extras)
            }
            // interact builds the same arguments but goes through navigateHomeTab, and no tab is
            // selected here first.
            NewNoticeType.interact.name -> {
                val args = Bundle()
                args.putString("type", NewNoticeType.interact.name)
                args.putString("title", "")
                val extras = NotifyFragmentArgs.fromBundle(args).toBundle()
                navigateHomeTab(activity, R.id.NotifyFragment, extras)
            }
            NewNoticeType.join_apply.name -> {
                activity.navigationTab.selectTab(
                    activity.imTabIndex)
                navigateImTab(activity, R.id.JoinSpaceApplyListFragment)
            }
            NewNoticeType.find_chats.name -> {
                activity.navigationTab.selectTab(
                    activity.imTabIndex)
                val args = Bundle()
                // A response with no space still navigates, passing an empty space id.
                args.putString(BundleKeys.spaceIdKey(), coterieDetailResponse.space?.identifier ?: "")
                args.putString("witch", "exploreChat")
                navigateImTab(activity, R.id.imNav, args)
                // After navigating, a ReadNotification event is posted carrying getIdentifier's
                // value and the find_chats type.
                ChatListRepository.postEvent(
                    ChatListEvent.ReadNotification,
                    ReadNotificationParams(getIdentifier(activity), NewNoticeType.find_chats.name))
            }
            // chat_helper only switches to the IM tab and navigates nowhere.
            NewNoticeType.chat_helper.name -> {
                activity.navigationTab.selectTab(
                    activity.imTabIndex)
            }

            NewNoticeType.notification_helper.name -> {
                activity.navigationTab.selectTab(
                    activity.imTabIndex)
                val args = Bundle()
                args.putString("type", NewNoticeType.notification_helper.name)
                args.putString("title", "")
                val extras = NotifyFragmentArgs.fromBundle(args).toBundle()
                navigateImTab(activity, R.id.NotifyFragment, extras)
            }
            else -> {
            }
        }


        // Runs after every branch. It needs a non-empty default partition id, a space identifier
        // and a partition with a matching id, and returns quietly if any is missing. For example,
        // default id p2 with partitions p1 and p2 opens p2's feed.
        val defaultPartitionId = getDefaultPartitionId(activity)
        if (defaultPartitionId.isNullOrEmpty()) return
        val identifier = coterieDetailResponse.space?.identifier ?: return
        val partition =
            coterieDetailResponse.partitions.firstOrNull {
                it.id == getDefaultPartitionId(activity)
            } ?: return
        AreaFeedActivity.start(activity, identifier, partition)

    }
}

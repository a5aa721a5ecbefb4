/*
 * Reacts to a coterie record emitted to an observer by showing the coterie tabs, selecting the
 * record's tab and making it the chat list's current space. Half a second later, if the deep-link
 * flag is set, the home tab navigates to the mine notice list and the flag is cleared.
 */
package com.renrorel.german

import android.os.Bundle

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.notify.NotifyFragmentArgs
import com.renrorel.german.utils.logDebug

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SpaceDeleteObserver(private val activity: NewHomeActivity) : Observer<Coterie> {
    override fun onChanged(t: Coterie?) {
        onSpaceDeleted(t)
    }

    private fun onSpaceDeleted(recordCoterie: Coterie?) {
        logDebug("spaceDeleteEvent", "recordCoterie = $recordCoterie")
        // A null emission is only logged.
        if (recordCoterie == null) return

        showCoterieTabs(activity)
        activity.navigationTab.selectTab(recordCoterie.tabPosition)
        getChatListViewModel(activity).setCurrentSpace(recordCoterie.identifier)

        // The coroutine runs in the activity's lifecycle scope, so it is cancelled if the activity
        // is destroyed during the 500 ms wait.
        activity.lifecycleScope.launch {
            delay(500)
            if (isFromDeepLink(activity)) {
                logDebug("NewHomeActivity", "jumpNotifyType=${getJumpNotifyType(activity)}")
                val args = Bundle()
                args.putString("type", NewNoticeType.mine.name)
                args.putString("title", "")
                val extras = NotifyFragmentArgs.fromBundle(args).toBundle()
                navigateHomeTab(activity, R.id.NotifyFragment, extras)
                // Clearing the flag after navigating makes later emissions skip the notice jump.
                setFromDeepLink(activity, false)
            }
        }

    }
}

/*
 * Watches the list of kicked members and compares their memberIds with the activity's current user
 * id. On a match, it stops playback, shows a toast and leaves the screen after a short delay.
 */
package com.renrorel.german.ui.home.coterie.live

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.utils.ToastUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class KickedUsersObserver(private val activity: PlayLiveActivity) : Observer<List<AccessLiveResponse>> {
    override fun onChanged(value: List<AccessLiveResponse>) {
        handleKickedUsers(value)
    }

    private fun handleKickedUsers(kickedUsers: List<AccessLiveResponse>) {
        val users = kickedUsers.map { it.memberId }
        if (users.contains(activity.currentUserId)) {
            activity.cloudView.stopPlayback()
            ToastUtils.show(activity.string(R.string.kick_3))
            activity.lifecycleScope.launch {
                // The 1500 ms wait gives the toast time to show before the back action runs; since
                // it runs in lifecycleScope, it is cancelled if the activity is destroyed first.
                delay(1500)
                activity.onBackPressed()
            }
        }
    }
}

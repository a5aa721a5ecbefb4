/*
 * Restarts playback on click after toggling the settings operator. When hasPPT is true, it first
 * shows a reconnecting state, which is cleared after one second.
 */
package com.renrorel.german.ui.home.coterie.live

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ToggleLiveClickListener(private val activity: PlayLiveActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.toggleSettingOperator()
        if (activity.hasPPT) {
            activity.cloudView.setReconnectingState(true)
        }
        activity.cloudView.stopPlayback()
        activity.startPlayback()
        activity.lifecycleScope.launch {
            // The reset runs whether or not hasPPT turned the reconnecting state on.
            delay(1000)
            activity.cloudView.setReconnectingState(false)
        }
    }
}

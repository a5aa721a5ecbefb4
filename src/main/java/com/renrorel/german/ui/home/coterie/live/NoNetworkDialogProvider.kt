/*
 * Builds a new confirmation dialog on each call, saying there is no network and to try again when
 * connected. Its confirm button, labelled with the refresh string, restarts the live stream by
 * stopping the cloud view's playback and then starting playback again through the activity.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.widget.dialog.AskDialog

class NoNetworkDialogProvider(private val activity: PlayLiveActivity) : () -> AskDialog {
    override fun invoke(): AskDialog = createNoNetworkDialog()

    private fun createNoNetworkDialog(): AskDialog {
        return AskDialog.newInstance().apply {
            this.title = this@NoNetworkDialogProvider.activity.string(R.string.no_network_try_when_connected)
            this.sureClick(this@NoNetworkDialogProvider.activity.string(R.string.refresh)) {
                this@NoNetworkDialogProvider.activity.cloudView.stopPlayback()
                this@NoNetworkDialogProvider.activity.startPlayback()
            }
        }
    }
}

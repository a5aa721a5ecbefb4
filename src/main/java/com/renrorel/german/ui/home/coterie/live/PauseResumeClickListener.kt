/*
 * Handles the pause/resume control of a live broadcast. On each click it first toggles the
 * settings operator, then reads broadcastStatus from the activity's access response and picks a
 * confirmation dialog. Confirming either dialog calls the live view model with the live id and
 * getMeId(), so nothing changes on the server until the user confirms.
 */
package com.renrorel.german.ui.home.coterie.live

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.widget.dialog.AskDialog

class PauseResumeClickListener(private val activity: PlayLiveActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.toggleSettingOperator()
        // Paused broadcast: offer to resume it
        if (activity.accessLiveResponse.broadcastStatus == 4) {
            val askDialog =
                AskDialog.newInstance().apply {
                    this.title = this@PauseResumeClickListener.activity.string(R.string.want_resume_live)
                    this.message = this@PauseResumeClickListener.activity.string(R.string.want_resume_live_desc)
                    // Resume is requested only from the confirm action, so closing the dialog
                    // leaves the paused broadcast as it is.
                    this.sureClick {
                        this@PauseResumeClickListener.activity.liveViewModel.resumeLive(
                            this@PauseResumeClickListener.activity.liveId,
                            this@PauseResumeClickListener.activity.getMeId()
                        )
                    }
                }
            askDialog.show(this@PauseResumeClickListener.activity.supportFragmentManager, AskDialog::class.java.simpleName)
        // Running broadcast: offer to pause it
        } else if (activity.accessLiveResponse.broadcastStatus == 2) {
            val askDialog =
                AskDialog.newInstance().apply {
                    this.title = this@PauseResumeClickListener.activity.string(R.string.pause_live_or_not)
                    this.message = this@PauseResumeClickListener.activity.string(R.string.pause_live_or_not_desc)
                    // Pause mirrors resume, with the same liveId and getMeId() arguments.
                    this.sureClick {
                        this@PauseResumeClickListener.activity.liveViewModel.pauseLive(
                            this@PauseResumeClickListener.activity.liveId,
                            this@PauseResumeClickListener.activity.getMeId()
                        )
                    }
                }
            askDialog.show(this@PauseResumeClickListener.activity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }
}

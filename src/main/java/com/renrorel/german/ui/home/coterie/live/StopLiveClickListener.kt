/*
 * On click, it toggles the settings operator and asks for confirmation before ending the live.
 * Confirming calls the live view model's endLive with the activity's identifier and live id.
 * Nothing is sent if the dialog is not confirmed.
 */
package com.renrorel.german.ui.home.coterie.live

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.widget.dialog.AskDialog

class StopLiveClickListener(private val activity: PlayLiveActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.toggleSettingOperator()
        val factory = AskDialog.newInstance()
        factory.apply {
            this.title = this@StopLiveClickListener.activity.string(R.string.stop_live_or_not)
            this.message = this@StopLiveClickListener.activity.string(R.string.stop_live_or_not_desc)
            this.sureClick {
                // Unlike pause and resume, this call passes identifier then liveId, not liveId and
                // getMeId().
                this@StopLiveClickListener.activity.liveViewModel.endLive(
                    this@StopLiveClickListener.activity.identifier,
                    this@StopLiveClickListener.activity.liveId
                )
            }
        }
        factory.show(this@StopLiveClickListener.activity.supportFragmentManager, AskDialog::class.java.simpleName)
    }
}

/*
 * Responds to a team-notify result before a send action. A false result runs the action at once. A
 * true result opens an AskDialog offering to lift the ban, and confirming calls setMemberMute with
 * false for the current conversation's target account, passing an inner listener that reacts to
 * that call's outcome.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.business.TeamNotifyListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.widget.dialog.AskDialog

class MuteCheckCallback(private val activity: ImChatActivity, val action: () -> Unit) :
    TeamNotifyListener {
    override fun onTeamNotify(result: Boolean, extString: String) {
        if (result) {
            val fm = activity.supportFragmentManager
            AskDialog.create()
                .also { it.title = activity.string(R.string.im_mute_send_message) }
                .also { it.sureClick(activity.string(R.string.im_btn_cancel_ban)) {
                    // Both ids come from currentConversation, which must be loaded when the button
                    // is pressed or the !! throws.
                    TeamSessionManager.setMemberMute(
                        activity.imChatViewModel.currentConversation.value!!.id,
                        activity.imChatViewModel.currentConversation.value!!.target.accountId(),
                        false,
                        object : TeamNotifyListener {
                            override fun onTeamNotify(success: Boolean, extString: String) {
                                if (!success) {
                                    action()
                                }
                            }
                        })
                } }
                .show(fm, AskDialog::class.java.simpleName)
        } else {
            // No dialog appears on this path; the action runs directly.
            action()
        }
    }
}

/*
 * Asks the user to confirm recalling an image message. On confirmation it posts a MsgIdDataParams
 * carrying the message id and the message on the default EventBus. For the user's own messages it
 * first checks canRecall, and when that check fails it shows a toast with the time-limit text
 * instead of the dialog. Messages from others go straight to the dialog without that check.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.im.presentation.dispatch.MsgIdDataParams
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.im.presentation.policy.canRecall
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class RecallMessageAction(val owner: MessageClickListener, private val data: ViewImageMessage) : () -> Unit {

    override fun invoke() {
        recallMessage()
    }


    fun recallMessage() {
        if (data.isSelf) {
            if (data.canRecall()) {
                AskDialog.create().apply {
                    title = owner.activity.getString(R.string.recall_title)
                    sureClick {
                        val pair = MsgIdDataParams(data.msgId, data)
                        EventBus.getDefault().post(pair)
                    }
                }
                    .show(owner.activity.supportFragmentManager, AskDialog::class.java.simpleName)
            } else {
                // The toast and its string come from the application instance, not from the
                // owner's activity.
                MyApp.instance.showToast(MyApp.instance.getString(R.string.recall_limit_time))
            }

        } else {
            AskDialog.create().apply {
                title = owner.activity.getString(R.string.recall_title)
                sureClick {
                    val pair = MsgIdDataParams(data.msgId, data)
                    EventBus.getDefault().post(pair)
                }
            }
                .show(owner.activity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }
}

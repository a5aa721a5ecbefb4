/*
 * Wraps the recall step for a text message as a no-argument function that a menu can invoke. When
 * canRecall holds, it asks for confirmation in an AskDialog and, on confirm, posts a
 * MsgIdDataParams event with the message id and message. Otherwise it shows a time-limit toast
 * through the application instance. The secondary constructor takes the activity from a
 * MessageLongClickListener.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.dispatch.MsgIdDataParams
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.im.presentation.policy.canRecall
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class RecallTextAction(
    private val activity: ImChatActivity,
    private val message: ViewTextMessage
) : () -> Unit {

    /** The recall action of the text-message menu opened by [owner]. */
    constructor(owner: MessageLongClickListener, message: ViewTextMessage) : this(owner.activity, message)

    override fun invoke() {
        recallText()
    }

    private fun recallText() {
        if (message.canRecall()) {
            val fm = activity.supportFragmentManager
            AskDialog.create().also { it.title = activity.string(R.string.recall_title) }.also { it.sureClick {
                EventBus.getDefault().post(MsgIdDataParams(message.msgId, message))
            } }.show(
                fm,
                AskDialog::class.java.simpleName
            )
        } else {
            ToastUtils.showToast(
                MyApp.instance,
                MyApp.instance.string(R.string.recall_limit_time)
            )
        }
    }

}

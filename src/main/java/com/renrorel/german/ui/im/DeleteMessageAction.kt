/*
 * Asks for confirmation before deleting an image message, usable as a plain no-argument callback.
 * On confirmation it posts the message id together with the message on the default EventBus for a
 * subscriber to handle.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.im.presentation.dispatch.MsgIdMessageParams
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class DeleteMessageAction(val owner: MessageClickListener, private val data: ViewImageMessage) : () -> Unit {

    override fun invoke() {
        confirmDelete()
    }

    private fun confirmDelete() {
        AskDialog.create().apply {
            title = owner.activity.getString(R.string.delete_title)
            // Nothing is posted if the dialog closes without the confirm button.
            sureClick {
                val p = MsgIdMessageParams(data.msgId, data)
                EventBus.getDefault().post(p)
            }
        }.show(
            owner.activity.supportFragmentManager, AskDialog::class.java.simpleName
        )
    }
}

/*
 * On tap, asks the user to confirm a resend. If confirmed, it posts a TextTypeParams event with
 * empty text and this message as its type on the default EventBus, for whichever subscriber
 * handles it.
 */
package com.renrorel.german.ui.im.holder

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.dispatch.TextTypeParams
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.widget.dialog.AskDialog
import org.greenrobot.eventbus.EventBus

class ResendClickListener(
    private val holder: ToShareTopicHolder,
    private val message: ViewCustomMessage
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // If the item view's context is not an AppCompatActivity, no dialog opens and the tap is
        // ignored.
        val context = holder.itemView.context as? AppCompatActivity
        context?.supportFragmentManager?.let { fm ->
            AskDialog.newInstance().apply {
                title = string(R.string.im_resend_message)
                sureClick(string(R.string.im_resend)) {
                    // Posted only from the dialog's confirm button; dismissing the dialog sends
                    // nothing.
                    EventBus.getDefault().post(TextTypeParams(text = "", type = this@ResendClickListener.message))
                }
            }.show(fm, AskDialog::class.java.simpleName)
        }
    }
}

/*
 * Closes the reply dialog and ignores the entered text.
 */
package com.renrorel.german.ui.notify

import android.app.Dialog
import com.renrorel.german.widget.ReplyJoinDialog

class CancelClickListener : ReplyJoinDialog.DialogCompanion.DialogClickListener {
    override fun onClick(dialog: Dialog, text: String) {
        dialog.dismiss()
    }
}

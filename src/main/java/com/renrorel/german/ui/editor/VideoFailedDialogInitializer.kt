/*
 * Same shape as VideoDialogInitializer: each call delegates to createVideoFailedDialog, which
 * returns ListDialog.newInstance().
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.widget.dialog.ListDialog

internal object VideoFailedDialogInitializer : () -> ListDialog {
    override fun invoke(): ListDialog = createVideoFailedDialog()
    
    fun createVideoFailedDialog(): ListDialog = ListDialog.newInstance()
}

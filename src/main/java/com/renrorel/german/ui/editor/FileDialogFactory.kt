/*
 * Creates and returns a new ListDialog on every invocation.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.widget.dialog.ListDialog

object FileDialogFactory: () -> ListDialog{
    override fun invoke(): ListDialog {
        return ListDialog.newInstance()
    }

}

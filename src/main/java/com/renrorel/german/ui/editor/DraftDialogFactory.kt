/*
 * Returns a fresh ListDialog each time it is invoked.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.widget.dialog.ListDialog

object DraftDialogFactory: () -> ListDialog{
    override fun invoke(): ListDialog {

        return ListDialog.newInstance()
    }

}

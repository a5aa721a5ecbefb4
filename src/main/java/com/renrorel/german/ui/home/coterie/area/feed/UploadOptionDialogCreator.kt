/*
 * A private function object that returns a new ListDialog.newInstance() on every call.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.widget.dialog.ListDialog

private object UploadOptionDialogCreator : () -> ListDialog {
    override fun invoke() = createListDialog()

    private fun createListDialog(): ListDialog {
        return ListDialog.newInstance()
    }
}

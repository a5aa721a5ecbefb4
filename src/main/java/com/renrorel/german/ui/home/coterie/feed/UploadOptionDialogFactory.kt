/*
 * Factory that returns a new ListDialog instance each time it is invoked.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.widget.dialog.ListDialog

internal object UploadOptionDialogFactory : () -> ListDialog {
    override fun invoke(): ListDialog = ListDialog.newInstance()
}

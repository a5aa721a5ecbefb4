/*
 * Closes the activity that hosts the given AskDialog when invoked as a callback.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.widget.dialog.AskDialog

class FinishHostActivityAction(private val askDialog: AskDialog) : () -> Unit {
    override fun invoke() {
        askDialog.requireActivity().finish()
    }
}

/*
 * Finishes the AskDialog's host activity, used as a dismiss callback.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.widget.dialog.AskDialog

class FinishHostActivityOnDismiss(private val askDialog: AskDialog) : () -> Unit {
    override fun invoke() {
        askDialog.requireActivity().finish()
    }
}

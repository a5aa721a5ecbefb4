/*
 * Builds a new AskDialog on every invoke, titled to invite joining the coterie, whose confirm
 * button calls the activity's onLoginSucceeded.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.widget.dialog.AskDialog

class PreviewDialogFactory(private val activity: CoterieDetailActivity): () -> AskDialog {
    override fun invoke(): AskDialog {
        return createPreviewDialog()
    }

    private fun createPreviewDialog(): AskDialog {
        // with returns its last expression, which is this, so the configured dialog itself is
        // returned.
        return with(AskDialog.newInstance()) {
            title = this@PreviewDialogFactory.activity.string(R.string.preview_join_coterie)
            sureClick(this@PreviewDialogFactory.activity.string(R.string.go_join_coterie)){
                this@PreviewDialogFactory.activity.onLoginSucceeded()
            }
            this
        }
    }
}

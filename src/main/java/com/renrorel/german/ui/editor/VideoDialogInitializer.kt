/*
 * Singleton factory whose invocation returns ListDialog.newInstance(), so it fits wherever a () ->
 * ListDialog initializer is expected.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.widget.dialog.ListDialog

internal object VideoDialogInitializer : () -> ListDialog {
    override fun invoke(): ListDialog = createVideoDialog()
    
    fun createVideoDialog(): ListDialog = ListDialog.newInstance()
}

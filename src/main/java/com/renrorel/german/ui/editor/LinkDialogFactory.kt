/*
 * Factory that creates a new ListDialog through ListDialog.create on each call.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.widget.dialog.ListDialog

/**
 * 创建链接弹窗。
 */
internal object LinkDialogFactory : () -> ListDialog {
    override fun invoke(): ListDialog = ListDialog.create()
}

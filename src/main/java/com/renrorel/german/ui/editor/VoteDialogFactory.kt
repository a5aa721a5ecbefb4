/*
 * Vote dialog factory; every invocation yields a fresh ListDialog via ListDialog.create.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.widget.dialog.ListDialog

/**
 * 创建投票弹窗。
 */
internal object VoteDialogFactory : () -> ListDialog {
    override fun invoke(): ListDialog = ListDialog.create()
}

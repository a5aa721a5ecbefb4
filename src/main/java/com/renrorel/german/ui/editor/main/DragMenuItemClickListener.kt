/*
 * Handles a tap in a ListDialog menu by closing the dialog and then running one of three edit-view
 * actions on the given drag menu item.
 */
package com.renrorel.german.ui.editor.main

import android.view.View
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener

class DragMenuItemClickListener(dialog: ListDialog,
                                list: MutableList<*>,
                                private val editView: KoalaEditTextView,
                                private val item: KoalaEditTextView.EditTextStyle.DragMenuItem,
                                private val anchor: View) : MoreClickListener() {
    private val dialog = dialog
    private val list = list

    /**
     * The dialog is dismissed before the action runs, so it closes on every tap. Positions 0, 1
     * and 2 map to applyMenuAction0, 1 and 2; any other position only closes the dialog.
     */
    override fun onItemClick(v: View, position: Int) {
        dialog.dismiss()
        when(position) {
            0 -> editView.applyMenuAction0(item)
            1 -> editView.applyMenuAction1(item)
            2 -> editView.applyMenuAction2(item)
            else -> {
            }
        }
    }
}

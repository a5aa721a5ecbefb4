/*
 * On click, the holder builds its more-menu and then menuDialog is shown; a context that is not an
 * AppCompatActivity returns early, so nothing is shown.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.app.AppCompatActivity

class MoreDialogClickListener(
    private val holder: MemberCardHolder,
    private val removeData: Boolean
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.showMoreMenu(removeData)
        holder.menuDialog?.show(
            (holder.context as? AppCompatActivity)?.supportFragmentManager ?: return,
            "moreDialog"
        )
    }
}

/*
 * Asks for confirmation before calling back into CoterieCoAdminActivity.removeCoAdmin. Each tapped
 * member row must carry its UserInfo as the view tag.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

class RemoveAdminListener(private val activity: CoterieCoAdminActivity) : MoreClickListener() {

    override fun onItemClick(view: View, position: Int) {
        // The position is ignored; a tag that is not a UserInfo throws ClassCastException.
        val user = view.tag as UserInfo
        val activity = this.activity
        AskDialog.AskDialogFactory.create().apply {
            title = activity.string(R.string.remove_coadmin_ask)
            // Only the yes button removes the co-admin; the no button has no action attached here.
            sureClick(activity.string(R.string.yes)) {
                activity.removeCoAdmin(user)
            }
            cancelText = activity.string(R.string.no)
        }.show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
    }
}

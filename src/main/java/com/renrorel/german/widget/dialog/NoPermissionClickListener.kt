/*
 * Handles the no-permission dialog's action button: it opens MemberDetailActivity with the
 * permission's identifier, from the dialog's activity, only when the identifier is non-null and
 * jump_type is exactly "1"; any other click does nothing.
 */
package com.renrorel.german.widget.dialog

import android.view.View
import com.renrorel.german.api.request.NoPermission
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity

internal class NoPermissionClickListener(private val permission: NoPermission,private val dialog: NoPermissionDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        val data = permission.identifier
        val jump_type = permission.jump_type
        if (data != null && jump_type == "1") {
            val context = dialog.requireActivity()
            MemberDetailActivity.start(context, data)
        }
    }

}

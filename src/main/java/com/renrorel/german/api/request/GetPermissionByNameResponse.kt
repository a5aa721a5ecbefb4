/*
 * Reports whether the current member holds a named permission, along with the member's role and an
 * optional detail, and turns a denial into either a dialog or a toast.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep
import androidx.fragment.app.FragmentManager

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.utils.showToast as show
import com.renrorel.german.widget.dialog.NoPermissionDialog

@Keep
data class GetPermissionByNameResponse(
    val name: String,
    val is_authorized: Boolean,
    val current_member_role: UserRole,
    val message_detail: NoPermission? = null,
    var time: Long = System.currentTimeMillis()
) : BaseResponse() {
    /**
     * Matches on name first, so a granted answer for a different permission still yields false.
     */
    fun hasAuthorized(name: String): Boolean = this.name == name && is_authorized


    fun showNoPermissionDialog(fm: FragmentManager, permission: String = "", inSpace: Boolean = false) {
        // Show the detailed dialog when the server describes the missing permission, otherwise a plain toast
        message_detail?.let {
            val dialog = NoPermissionDialog.newInstance()
            dialog.setPermission(it)
            dialog.show(fm, NoPermissionDialog::class.java.simpleName)
        } ?: MyApp.instance.show(string(R.string.dont_have_permission))
    }
}

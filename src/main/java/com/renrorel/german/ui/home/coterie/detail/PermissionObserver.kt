/*
 * A singleton LiveData observer that passes each permission response, which may be null, straight
 * to handlePermission.
 */
package com.renrorel.german.ui.home.coterie.detail

import androidx.lifecycle.Observer
import com.renrorel.german.api.request.GetPermissionByNameResponse

object PermissionObserver : Observer<GetPermissionByNameResponse> {
    override fun onChanged(t: GetPermissionByNameResponse?) {
        handlePermission(t)
    }

    private fun handlePermission(response: GetPermissionByNameResponse?) {
    }
}

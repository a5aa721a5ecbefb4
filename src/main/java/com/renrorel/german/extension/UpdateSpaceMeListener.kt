/*
 * Forwards the user returned by a personal space update to a callback, and reports failures in a
 * dialog.
 */
package com.renrorel.german.extension

import com.renrorel.german.MyApp
import com.renrorel.german.api.request.UpdateSpaceMeRequest
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.showDialog
import com.calnonex.koala.koalahttp.KoalaTaskListener

class UpdateSpaceMeListener(private val onUser: (UserInfo?) -> Unit, private val identifier: String?): KoalaTaskListener<UserInfo, UpdateSpaceMeRequest>() {

    override fun onResponse(
        response: UserInfo?, request: UpdateSpaceMeRequest?, statusCode: Int, errorMessage: String?
    ) {
        onUser(response)
        if (response == null && errorMessage != null) {
            // Unlike UpdateSpaceListener, the identifier comes from the constructor, not the
            // request. No dialog appears when the error message is null.
            MyApp.instance.showDialog(
                errorMessage, identifier = identifier
            )
        }
    }
}

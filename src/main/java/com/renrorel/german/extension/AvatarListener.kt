/*
 * Turns the response of an avatar-setting request into callbacks: onAvatar on success, and an
 * error dialog otherwise.
 */
package com.renrorel.german.extension

import com.renrorel.german.api.request.SetAvatarRequest
import com.renrorel.german.ui.login.Avatar
import com.calnonex.koala.koalahttp.KoalaTaskListener

class AvatarListener(
    private val onAvatar: (Avatar?) -> Unit, private val onDone: () -> Unit
): KoalaTaskListener<Avatar, SetAvatarRequest>() {

    override fun onResponse(
        response: Avatar?, request: SetAvatarRequest?, statusCode: Int, errorMessage: String?
    ) {
        if (response != null) {
            onAvatar(response)
        } else {
            errorMessage.showToast()
        }
        // Runs on both paths, after onAvatar or after the error.
        onDone()
    }
}

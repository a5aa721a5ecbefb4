/*
 * Reacts to IM online status changes. Being kicked out, by the server or by another client, calls
 * SessionStore.logout(true). A password error or forbidden status calls
 * ImSession.ensureLoggedIn(). Every other code is only logged.
 */
package com.renrorel.german.im.presentation.event

import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.logDebug
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.StatusCode

class OnOnlineStatusObserver : Observer<StatusCode> {
    override fun onEvent(code: StatusCode) {
        logDebug("OnOnlineStatusObserver","code=${code.name}")
        when (code) {
            StatusCode.KICKOUT -> {
                SessionStore.logout(true)
            }
            StatusCode.KICK_BY_OTHER_CLIENT -> {
                SessionStore.logout(true)
            }
            StatusCode.PWD_ERROR -> {
                ImSession.ensureLoggedIn()
            }
            StatusCode.FORBIDDEN -> {
                ImSession.ensureLoggedIn()
            }
            else -> {}
        }
    }
}

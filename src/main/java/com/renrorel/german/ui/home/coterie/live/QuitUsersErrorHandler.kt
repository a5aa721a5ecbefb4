/*
 * Logs a fixed debug line when the removed-users stream fails, without the exception.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug

internal object QuitUsersErrorHandler {
    fun handleError(e: Throwable) {
        logDebug("ChatRoomViewModel", "subscribeGroupTipsQuitUsers:onError")
    }
}

/*
 * Logs a fixed debug line when the access-live tips stream fails; the exception is not logged.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug

internal object GroupTipsAccessErrorHandler {
    fun handleError(e: Throwable) {
            logDebug("ChatRoomViewModel", "subscribeGroupTipsByType:onError")
    }
}

/*
 * Logs a fixed debug line when the enter tips stream fails; the text matches
 * GroupTipsAccessErrorHandler's.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug

internal object GroupTipsEnterErrorHandler {
    fun handleError(e: Throwable) {
            logDebug("ChatRoomViewModel", "subscribeGroupTipsByType:onError")
    }
}

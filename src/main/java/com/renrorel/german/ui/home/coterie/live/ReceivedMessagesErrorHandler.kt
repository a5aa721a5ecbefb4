/*
 * Logs a fixed debug line when the received-messages stream fails, without the exception.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug

internal object ReceivedMessagesErrorHandler {
    fun handleError(e: Throwable) {
        logDebug("ChatRoomViewModel", "subscribeReceivedMessages:onError")
    }
}

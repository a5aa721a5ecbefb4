/*
 * Rx error consumer that logs only the throwable's message at debug level under a fixed tag.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) = logError(t)

    fun logError(t: Throwable) {
        // A null message becomes the text "null" through toString rather than failing.
        logDebug("rxjava2.0", t.message.toString())
    }
}

/*
 * Error handler that logs the throwable's localized message, or an empty string when it has none.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal object ErrorMessageLogConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logDebug("pianrong", t.localizedMessage.orEmpty())
    }

}

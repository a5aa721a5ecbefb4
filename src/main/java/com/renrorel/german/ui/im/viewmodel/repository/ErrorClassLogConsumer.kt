/*
 * Error handler that logs only the throwable's simple class name under the pianrong tag.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

internal object ErrorClassLogConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logDebug("pianrong", t.javaClass.simpleName)
    }

}

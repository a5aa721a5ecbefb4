/*
 * Logs the message of each RxJava error at debug level, and a null message logs as "null".
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.utils.logDebug

import io.reactivex.functions.Consumer

object ErrorLogConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logDebug("Rxjava2.0", t.message.toString())
    }

}

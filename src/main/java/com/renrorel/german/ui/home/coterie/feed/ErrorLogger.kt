/*
 * An RxJava error Consumer that logs each throwable's message as a debug entry under one fixed
 * tag.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer

object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        val msg = "error = ${t.message}"
        logDebug("rxjava2.0", msg)
    }
}

/*
 * Takes any error that ends the typing-driven search stream and drops it.
 */
package com.renrorel.german.ui.home.search

import io.reactivex.functions.Consumer

internal object SearchTextErrorHandler : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // search errors are ignored
    }
}

/*
 * Takes a failed page request's error and does nothing, ending that subscription.
 */
package com.renrorel.german.ui.home.search

import io.reactivex.functions.Consumer

internal object SearchRequestErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // request errors are ignored
    }
}

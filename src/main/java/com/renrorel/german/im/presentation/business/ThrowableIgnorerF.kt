/*
 * Error consumer that swallows every Throwable it receives, so nothing is rethrown.
 */
package com.renrorel.german.im.presentation.business

import io.reactivex.functions.Consumer

internal object ThrowableIgnorerF : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        //ignore
    }
}

/*
 * RxJava error consumer that discards every Throwable it receives, leaving no trace.
 */
package com.renrorel.german

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignoreError(t)
    }

    private fun ignoreError(t: Throwable) {
        // Do nothing
    }
}

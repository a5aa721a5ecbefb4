/*
 * Discards any Throwable passed to it, for use as an RxJava onError consumer.
 */
package com.renrorel.german.ui.im.holder

import io.reactivex.functions.Consumer

object JoinErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable) = ignoreError(t)

    private fun ignoreError(e: Throwable) {
        // ignore
    }
}

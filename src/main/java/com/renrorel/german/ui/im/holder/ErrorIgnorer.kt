/*
 * Discards every Throwable it receives, for use as an RxJava error consumer.
 */
package com.renrorel.german.ui.im.holder

import io.reactivex.functions.Consumer

object ErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable) = ignoreError(t)

    private fun ignoreError(e: Throwable) {
        // ignore
    }
}

/*
 * Swallows every Throwable passed to it; accept forwards to an empty ignore.
 */
package com.renrorel.german

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignore(t)
    }

    fun ignore(e: Throwable) {
        // ignore the error
    }

}

/*
 * Turns any error it receives into an IllegalStateException carrying only the message, "null" when
 * absent.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.functions.Consumer

object FeedErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        rethrowAsIllegalState(t)
    }

    fun rethrowAsIllegalState(e: Throwable) {
        throw IllegalStateException(e.message.toString())
    }
}

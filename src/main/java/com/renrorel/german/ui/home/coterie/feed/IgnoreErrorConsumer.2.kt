/*
 * Error consumer that discards every Throwable, for subscriptions whose failures need no handling.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        ignore(error)
    }

    private fun ignore(error: Throwable) {}

}

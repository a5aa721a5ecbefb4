/*
 * Error handler that discards every throwable without logging or rethrowing it.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {

    }

}

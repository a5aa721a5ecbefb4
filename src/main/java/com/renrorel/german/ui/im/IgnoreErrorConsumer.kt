/*
 * Swallows RxJava errors: accept forwards each Throwable to error, whose body does nothing.
 */
package com.renrorel.german.ui.im

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        error(t)
    }

    fun error(t: Throwable?) {
        //ignore.
    }
}

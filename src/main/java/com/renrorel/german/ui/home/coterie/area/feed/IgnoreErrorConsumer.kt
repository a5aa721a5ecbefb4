/*
 * RxJava error consumer that discards every Throwable it receives, null included, so nothing is
 * logged or rethrown.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable?> {
    override fun accept(t: Throwable?) {
        ignoreError(t)
    }

    private fun ignoreError(t: Throwable?) = Unit
}

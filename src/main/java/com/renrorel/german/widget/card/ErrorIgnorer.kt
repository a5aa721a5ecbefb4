/*
 * RxJava error consumer that swallows every throwable, null included, with no logging or rethrow.
 */
package com.renrorel.german.widget.card

import io.reactivex.functions.Consumer

object ErrorIgnorer : Consumer<Throwable> {
    override fun accept(throwable: Throwable?) {
        ignoreError(throwable)
    }

    private fun ignoreError(error: Throwable?) {
        // No operation - intentionally ignored
    }
}

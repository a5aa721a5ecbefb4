/*
 * Supplies an RxJava error consumer that receives any Throwable and does nothing with it.
 */
package com.renrorel.german.widget.dialog

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        ignoreError(t)
    }

    // Errors are deliberately ignored.
    private fun ignoreError(t: Throwable?) {
    }
}

/*
 * Rx error consumer that discards every throwable without logging or rethrowing it.
 */
package com.renrorel.german.ui.editor

import io.reactivex.functions.Consumer

object LabelSaveErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignoreError(t)
    }

    fun ignoreError(t: Throwable) {
    }
}

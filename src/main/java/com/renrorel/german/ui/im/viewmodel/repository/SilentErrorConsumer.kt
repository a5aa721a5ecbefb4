/*
 * Error handler that casts each item to Throwable and then discards it.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import io.reactivex.functions.Consumer

internal object SilentErrorConsumer : Consumer<Any> {
    override fun accept(t: Any) {
        ignoreError(t as Throwable)
    }

    fun ignoreError(e: Throwable) {
    }
}

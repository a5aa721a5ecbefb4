/*
 * Provides a shared Consumer that casts each value it receives to Throwable and discards it, so
 * every value passed in must be a Throwable.
 */
package com.renrorel.german.ui.editor.impl

import io.reactivex.functions.Consumer

internal class ErrorConsumer<T> : Consumer<T> {
    companion object {
        val instance = ErrorConsumer<Any>()
    }

    override fun accept(t: T) {
        handleError(t as Throwable)
    }

    // Errors are ignored.
    fun handleError(throwable: Throwable) {

    }
}

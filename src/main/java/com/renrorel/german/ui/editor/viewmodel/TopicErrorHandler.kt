/*
 * One shared RxJava error consumer for topic requests. getInstance returns the same instance cast
 * to any type, and each value it receives is cast to Throwable and dropped.
 */
package com.renrorel.german.ui.editor.viewmodel

import io.reactivex.functions.Consumer

class TopicErrorHandler<T> : Consumer<T> {

    override fun accept(o: T) {
        this.handleError(o as Throwable)
    }

    private fun handleError(e: Throwable) {
        // Errors are ignored.
    }

    companion object {

        private var sInstance: TopicErrorHandler<Any> = TopicErrorHandler()

        fun <T> getInstance(): TopicErrorHandler<T> {
            return sInstance as TopicErrorHandler<T>
        }

    }

}

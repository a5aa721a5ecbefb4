/*
 * One shared RxJava error consumer: each value it receives is cast to Throwable and then dropped,
 * so any stream using it reports no failures.
 */
package com.renrorel.german.ui.editor.viewmodel

import io.reactivex.functions.Consumer

class DraftNoteErrorHandler<T>: Consumer<T> {

    override fun accept(o: T) {
        this.handleError(o as Throwable)
    }

    private fun handleError(e: Throwable) {
        // Errors are ignored.
    }

    companion object {

        private var sInstance: DraftNoteErrorHandler<Any> = DraftNoteErrorHandler()

        fun <T> getInstance(): DraftNoteErrorHandler<T> {
            return sInstance as DraftNoteErrorHandler<T>
        }

    }

}

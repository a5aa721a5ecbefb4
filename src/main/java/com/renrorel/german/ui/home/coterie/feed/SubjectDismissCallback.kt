/*
 * Each call of this no-argument function emits false on the wrapped RxJava emitter.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.ObservableEmitter

internal class SubjectDismissCallback(
    private val emitter: ObservableEmitter<Boolean>
) : () -> Unit {
    override fun invoke() = emitDismiss()

    fun emitDismiss() {
        emitter.onNext(false)
    }
}

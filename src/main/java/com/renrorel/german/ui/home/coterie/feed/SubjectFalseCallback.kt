/*
 * Each call of this no-argument function emits false on the wrapped emitter.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.ObservableEmitter

internal class SubjectFalseCallback(
    private val emitter: ObservableEmitter<Boolean>
) : () -> Unit {
    override fun invoke() = emitFalse()

    fun emitFalse() {
        emitter.onNext(false)
    }
}

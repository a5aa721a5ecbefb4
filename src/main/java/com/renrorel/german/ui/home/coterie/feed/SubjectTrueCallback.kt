/*
 * Each call of this no-argument function emits true on the wrapped emitter.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.ObservableEmitter

internal class SubjectTrueCallback(
    private val emitter: ObservableEmitter<Boolean>
) : () -> Unit {
    override fun invoke() = emitTrue()

    fun emitTrue() {
        emitter.onNext(true)
    }
}

package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.s

/**
 * Adapts a Boolean emitter to a no-arg callback that emits false.
 */
internal class SubjectFalseCallback(
    private val emitter: s<Boolean>
) : () -> Unit {
    override fun invoke() = emitFalse()

    fun emitFalse() {
        emitter.a(false)
    }
}

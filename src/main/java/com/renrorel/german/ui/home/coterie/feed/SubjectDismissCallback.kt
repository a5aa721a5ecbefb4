package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.s

/**
 * Dismissal emits false, the same value a negative choice emits.
 */
internal class SubjectDismissCallback(
    private val emitter: s<Boolean>
) : () -> Unit {
    override fun invoke() = emitDismiss()

    fun emitDismiss() {
        emitter.a(false)
    }
}

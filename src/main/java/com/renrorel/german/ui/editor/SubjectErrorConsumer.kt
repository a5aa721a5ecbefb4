/*
 * Rx error consumer for subject loading that swallows every error silently.
 */
package com.renrorel.german.ui.editor

import io.reactivex.functions.Consumer

object SubjectErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) = ignoreError(t)
    fun ignoreError(t: Throwable) {}
}

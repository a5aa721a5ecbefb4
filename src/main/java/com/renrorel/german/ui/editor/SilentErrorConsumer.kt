/*
 * Rx error consumer that ignores every throwable, with no log or side effect.
 */
package com.renrorel.german.ui.editor

import io.reactivex.functions.Consumer

object SilentErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) = ignoreError(t)

    fun ignoreError(t: Throwable) {
    }
}

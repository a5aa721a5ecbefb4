/*
 * Internal Rx error consumer that drops every throwable it receives.
 */
package com.renrorel.german.ui.editor

import io.reactivex.functions.Consumer

internal object PunchNoteErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) = ignoreError(t)

    fun ignoreError(t: Throwable) {
    }
}

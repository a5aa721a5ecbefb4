/*
 * Error consumer that swallows every throwable it receives, so the failing stream produces no
 * feedback from here.
 */
package com.renrorel.german.ui.login

import io.reactivex.functions.Consumer

internal object SilentErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        ignoreError(throwable)
    }

    private fun ignoreError(it: Throwable) {
    }

}

/*
 * Error consumer that receives a throwable and does nothing with it, so the error is swallowed.
 */
package com.renrorel.german.ui.login

import io.reactivex.functions.Consumer

internal object IgnoredErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        ignoreRefreshError(throwable)
    }

    private fun ignoreRefreshError(it: Throwable) {
    }

}

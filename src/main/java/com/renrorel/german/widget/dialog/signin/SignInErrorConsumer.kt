/*
 * Supplies an RxJava error consumer for sign-in requests that swallows any Throwable it gets.
 */
package com.renrorel.german.widget.dialog.signin

import io.reactivex.functions.Consumer

internal object SignInErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        ignoreError(t)
    }

    // Errors are deliberately ignored.
    private fun ignoreError(t: Throwable?) {
    }
}

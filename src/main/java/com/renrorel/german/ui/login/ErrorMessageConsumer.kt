/*
 * Error consumer that toasts the server-supplied message when the throwable is a ServerThrowable
 * with a non-null nested message. Any other throwable, or a missing message, is dropped without
 * feedback.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

internal object ErrorMessageConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        showErrorMessage(throwable)
    }

    private fun showErrorMessage(it: Throwable?) {
        when (it) {
            is ServerThrowable -> {
                ToastUtils.show(it.error?.error?.message ?: return)
            }
            else -> {
            }
        }
    }

}

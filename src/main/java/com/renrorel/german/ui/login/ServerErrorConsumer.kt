/*
 * Error consumer that shows a ServerThrowable's nested error message as a toast and ignores every
 * other throwable type.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

internal object ServerErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        showServerError(throwable)
    }

    private fun showServerError(it: Throwable) {
        if (it is ServerThrowable) {
            ToastUtils.show(it.error.error.message)
        }
    }

}

/*
 * Error consumer that toasts a ServerThrowable's nested message. A null anywhere along
 * error.error.message, or any non-server throwable, returns without showing a toast.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

internal object ToastErrorConsumer : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        showUnbindError(throwable)
    }

    private fun showUnbindError(it: Throwable) {
        when (it) {
            is ServerThrowable -> {
                ToastUtils.show(
                    it.error?.error?.message
                        ?: return
                )
            }
            else -> {
            }
        }
    }

}

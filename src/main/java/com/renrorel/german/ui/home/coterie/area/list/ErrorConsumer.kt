/*
 * Reports a failed request by toasting the server's error message; throwables other than
 * ServerThrowable are dropped without notice.
 */
package com.renrorel.german.ui.home.coterie.area.list

import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

object ErrorConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        showError(t)
    }

    private fun showError(e: Throwable) {
        if (e is ServerThrowable) {
            ToastUtils.show(e.error.error.message)
        }
    }
}

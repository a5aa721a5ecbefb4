/*
 * Reports RxJava errors from the coterie preview: a ServerThrowable whose nested code is not "-1"
 * shows its nested message as a toast, and every other error is silently dropped.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

object CoteriePreviewErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        handleError(error)
    }

    private fun handleError(error: Throwable) {
        when (error) {
            is ServerThrowable -> {
                if (error.error.error.code != "-1") {
                    ToastUtils.show(error.error.error.message)
                }
            }
        }
    }

}

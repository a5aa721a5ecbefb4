/*
 * Rx error consumer that toasts a server-supplied message; other throwables, or server errors with
 * no message, are dropped silently.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

internal object ServerErrorHandler : Consumer<Throwable> {
  override fun accept(error: Throwable) {
    showServerError(error)
  }

  fun showServerError(e: Throwable) {
    (e as? ServerThrowable)?.error?.error?.message?.run {
      ToastUtils.showToast(this)
    }
  }
}

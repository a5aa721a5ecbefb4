/*
 * Rx error consumer that silently drops every Throwable it receives.
 */
package com.renrorel.german.widget.dialog

import io.reactivex.functions.Consumer

internal object IgnoreErrorOne : Consumer<Throwable> {
  override fun accept(error: Throwable) {
    ignoreError(error)
  }

  fun ignoreError(t: Throwable) {}
}

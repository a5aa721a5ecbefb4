/*
 * Swallows any Throwable it receives, so an Rx error path that uses it does nothing.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
  override fun accept(t: Throwable) {
    this.ignoreError(t)
  }

  private fun ignoreError(t: Throwable) {
  }
}

package com.renrorel.german.widget.dialog

/**
 * Swallows every Throwable it receives: no logging, toast or rethrow.
 */
internal object IgnoreErrorOne : io.reactivex.b.f<Throwable> {
  override fun accept(error: Throwable) {
    ignoreError(error)
  }

  fun ignoreError(t: Throwable) {}
}

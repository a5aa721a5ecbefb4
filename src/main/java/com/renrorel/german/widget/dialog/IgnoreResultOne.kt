package com.renrorel.german.widget.dialog

/**
 * Accepts each Void result and does nothing with it.
 */
internal object IgnoreResultOne : io.reactivex.b.f<Void> {
  override fun accept(result: Void) {
    ignoreResult(result)
  }

  fun ignoreResult(void: Void) {}
}

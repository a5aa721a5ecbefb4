/*
 * Rx consumer of Void results that does nothing with each value.
 */
package com.renrorel.german.widget.dialog

import io.reactivex.functions.Consumer

internal object IgnoreResultThree : Consumer<Void> {
  override fun accept(result: Void) {
    ignoreResult(result)
  }

  fun ignoreResult(void: Void) {}
}

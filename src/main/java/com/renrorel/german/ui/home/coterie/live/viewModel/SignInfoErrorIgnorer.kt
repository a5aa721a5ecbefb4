/*
 * Error callback for the sign info request; the Throwable is dropped without feedback.
 */
package com.renrorel.german.ui.home.coterie.live.viewModel

object SignInfoErrorIgnorer {
    fun onError(it: Throwable) {
    }
}

/*
 * Error callback for card redirect requests; it takes the Throwable and does nothing.
 */
package com.renrorel.german.ui.home.coterie.live.viewModel

object CardRedirectErrorIgnorer {
    fun onError(it: Throwable) {
    }
}

/*
 * Error callback for accessLive; the Throwable is received and dropped without any message.
 */
package com.renrorel.german.ui.home.coterie.live.viewModel

object LiveErrorIgnorer {
    fun onError(it: Throwable) {
    }
}

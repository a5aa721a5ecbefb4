/*
 * Error callback for sign up; the Throwable is dropped, so no toast or callback follows.
 */
package com.renrorel.german.ui.home.coterie.live.viewModel

object SignUpErrorIgnorer {
    fun onError(it: Throwable) {
    }
}

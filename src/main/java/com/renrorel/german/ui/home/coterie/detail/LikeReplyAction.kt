/*
 * Shared no-argument callback that performs no action when invoked.
 */
package com.renrorel.german.ui.home.coterie.detail

object LikeReplyAction : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    private fun doNothing() {
    }


}

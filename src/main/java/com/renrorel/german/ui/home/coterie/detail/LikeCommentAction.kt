/*
 * A no-argument callback singleton whose invocation does nothing.
 */
package com.renrorel.german.ui.home.coterie.detail

object LikeCommentAction : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    private fun doNothing() {
    }

}

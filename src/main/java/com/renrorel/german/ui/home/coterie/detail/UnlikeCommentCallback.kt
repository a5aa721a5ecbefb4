/*
 * A shared no-argument callback object whose invoke does nothing.
 */
package com.renrorel.german.ui.home.coterie.detail

object UnlikeCommentCallback : () -> Unit {
    override fun invoke() {
    }
}

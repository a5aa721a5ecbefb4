/*
 * Does nothing when invoked; invoke only delegates to the empty execute.
 */
package com.renrorel.german.ui.home.coterie.detail

internal object UnlikeCommentAction : () -> Unit {
    fun execute() {
        // Nothing to do
    }

    override fun invoke() {
        execute()
    }
}

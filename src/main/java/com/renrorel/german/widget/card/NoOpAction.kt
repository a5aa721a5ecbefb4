package com.renrorel.german.widget.card

/**
 * Stands in where an action is required but nothing should happen.
 */
object NoOpAction : () -> Unit {
    override fun invoke() = doNothing()

    private fun doNothing() {
        // No operation - intentionally empty
    }
}

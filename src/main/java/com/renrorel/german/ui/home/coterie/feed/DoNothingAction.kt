/*
 * A no-op function object for any place that needs a () -> Unit callback.
 */
package com.renrorel.german.ui.home.coterie.feed

object DoNothingAction : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    fun doNothing() {
    }
}

/*
 * Callable that, when invoked, asks the fragment to confirm dissolving.
 */
package com.renrorel.german.ui.home.coterie.feed

class DissolveAction(private val fragment: CoterieSettingFragment) : () -> Unit {

    override fun invoke() {
        runAction()
    }

    fun runAction() {
        fragment.confirmDissolve()
    }
}

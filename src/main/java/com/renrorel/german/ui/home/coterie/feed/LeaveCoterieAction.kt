/*
 * A no-argument callback that makes the fragment confirm dissolving the coterie.
 */
package com.renrorel.german.ui.home.coterie.feed

class LeaveCoterieAction(private val fragment: CoterieSettingFragment) : () -> Unit {

    override fun invoke() {
        leaveCoterie()
    }

    private fun leaveCoterie() {
        fragment.confirmDissolve()
    }
}

/*
 * Callable that, when invoked, asks the fragment to confirm leaving with its stored identifier.
 */
package com.renrorel.german.ui.home.coterie.feed

class IdentifierAction(private val fragment: CoterieSettingFragment, private val identifier: String) : () -> Unit {

    override fun invoke() {
        runWithIdentifier()
    }

    fun runWithIdentifier() {
        fragment.confirmLeaveSpace(identifier)
    }
}

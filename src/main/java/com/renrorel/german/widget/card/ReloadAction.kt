/*
 * Callable action that forwards each invocation to the holder's reloadData.
 */
package com.renrorel.german.widget.card

class ReloadAction(
    private val holder: MemberCardHolder
) : () -> Unit {
    override fun invoke() = reload()

    private fun reload() {
        holder.reloadData()
    }
}

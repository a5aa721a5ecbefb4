/*
 * Callable action that forwards each invocation to the holder's refreshData.
 */
package com.renrorel.german.widget.card

class RefreshAction(
    private val holder: MemberCardHolder
) : () -> Unit {
    override fun invoke() = refresh()

    private fun refresh() {
        holder.refreshData()
    }
}

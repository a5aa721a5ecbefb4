/*
 * A callback that asks the fragment to confirm leaving, passing the ident and a ReturnMoneyAction
 * built for that same ident.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.api.request.MemberCheckResponse

class LeaveSpaceAction(
    private val fragment: CoterieSettingFragment, private val ident: String,
    private val response: MemberCheckResponse,
) : () -> Unit {
    override fun invoke() {
        fragment.confirmLeave(ident, ReturnMoneyAction(fragment, ident))
    }
}

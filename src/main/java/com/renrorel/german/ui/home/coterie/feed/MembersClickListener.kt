/*
 * Handles a click by opening the avatar view's invite menu for the fragment's coterie. When the
 * menu's callback fires, the fragment reloads its member list.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.widget.AvatarsView

class MembersClickListener(private val fragment: CoterieFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val usersLayout: AvatarsView = fragment.requireView().findViewById(R.id.usersLayout)
        usersLayout.showInviteMenu(fragment.getCoterieId()) {
            fragment.refreshMemberList()
        }
    }
}

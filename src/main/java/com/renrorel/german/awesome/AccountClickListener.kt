/*
 * Handles a tap on an account row by asking for confirmation in an AskDialog shown on the
 * fragment's child fragment manager; only the dialog's confirm action makes the fragment switch
 * accounts.
 */
package com.renrorel.german.awesome

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener

class AccountClickListener(private val fragment: SwitchAccountFragment) : MoreClickListener() {

    override fun onItemClick(view: View, position: Int) {
        super.onItemClick(view, position)
        fragment.childFragmentManager.also { manager ->
            AskDialog.create()
                .apply {
                    // The title fills the switch_account_to format string with the tapped row's
                    // account number.
                    title = (
                        String.format(
                            string(R.string.switch_account_to),
                            fragment.accountList[position].account
                        )
                    )
                    sureClick {
                        // position is the adapter position, which matches accountList because the
                        // adapter was loaded from that same list.
                        fragment.doSwitch(position)
                    }
                }.show(manager, AskDialog::class.java.simpleName)
        }
    }


}

/*
 * Click handler that opens a chat with the given user. When no session is logged in, it asks
 * ImSession to ensure a login and starts the chat from that call's callback.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.im.presentation.business.ImSession
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.logDebug

class LoginClickListener(
    private val holder: MemberCardHolder,
    private val info: UserInfo
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!ImSession.isLoggedIn()) {
            logDebug("NimLoginBusiness", "try login start")
            ImSession.ensureLoggedIn {
                holder.startChat(info)
            }
        } else {
            holder.startChat(info)
        }
    }
}

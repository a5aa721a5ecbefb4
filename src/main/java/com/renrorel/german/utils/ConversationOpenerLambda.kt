/*
 * A function object that, for an identifier and a conversation, starts an async member lookup
 * whose result decides whether the chat opens.
 */
package com.renrorel.german.utils

import androidx.fragment.app.FragmentActivity
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.ViewConversation

class ConversationOpenerLambda(val activity: FragmentActivity) : (String, ViewConversation) -> Unit {
  override fun invoke(identifier: String, con: ViewConversation) {
    // Passes con.id and con.c2.accid; the listener receives the lookup result.
    TeamSessionManager.fetchMemberAsync(
      con.id,
      con.c2.accid,
      ConversationOpenerListener(this, con, identifier)
    )
  }
}

/*
 * Decides, after a team member lookup returns, whether to open the chat screen at once or only
 * after a permission check. Conversations whose type is not C2C always open directly. C2C chats
 * open directly when the coterie's me role or the looked-up member's role is admin or co_admin.
 * Otherwise the create_private_chat check in PermissionsViewModel runs, and its callback opens the
 * chat.
 */
package com.renrorel.german.utils

import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.im.ImChatActivity

class ConversationOpenerListener(
  private val owner: ConversationOpenerLambda,
  private val conversation: ViewConversation,
  private val identifier: String
) : ConversationChangeListener {
  override fun onConversationChanged(member: TeamMemberInfo?) {
    // In a one-to-one chat, admins on either side may open it without a permission check
    val ownInThisGroup = if (conversation.type == NimTeamExt.TeamType.C2C.get()) {
      val c = SingleCoterieCache.instance.getCoterie(identifier)
      val ownerRole = c?.me?.role
      // A missing coterie or a null member makes that operand false, so a cache miss with no
      // member falls through to the permission check.
      ownerRole == UserRole.admin || SingleCoterieCache.instance.getCoterie(identifier)?.me?.role == UserRole.co_admin || member?.role == UserRole.admin || member?.role == UserRole.co_admin
    } else {
      true
    }
    if (ownInThisGroup) {
      ImChatActivity.start(owner.activity, conversation)
      return
    }

    // The ViewModel is scoped to the activity, so repeated openings share one instance; here the
    // chat opens only from the trailing callback.
    ViewModelProvider(owner.activity).get(PermissionsViewModel::class.java).checkPermission(
      identifier,
      permissionName = Permissions.create_private_chat.name
    ) {
      ImChatActivity.start(owner.activity, conversation)
    }
  }
}

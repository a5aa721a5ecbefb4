/*
 * Handles taps and long presses on image messages in the chat list, reading the message from the
 * view's R.id.image tag. A tap opens the photo preview over all images the activity reports. A
 * long press on the image view sets which delete, checkbox and recall buttons the activity's chat
 * popup shows, based on send status, the viewer's role and mute state, the author's role and the
 * conversation type. It then shows the popup with recall, delete and resend actions bound to this
 * listener and the message.
 */
package com.renrorel.german.ui.im

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.werb.library.action.MoreClickListener

class MessageClickListener(val activity: ImChatActivity) : MoreClickListener() {
    /**
     * The view must carry a ViewImageMessage under the R.id.image tag or the cast throws; a
     * message whose image is null opens nothing.
     */
    override fun onItemClick(view: View, position: Int) {
        (view.getTag(R.id.image) as ViewImageMessage).apply {
            this.image?.let {
                // Each preview entry takes the image path plus the fixed values "0", 0 and true;
                // the tapped image is passed alongside the whole list.
                val list = activity.getImagePreviews().map { image -> PhotoPreViewBean(image.path, "0", 0, true) }
                PhotoPreviewActivity.launcher.start(activity, list, it, isFromChat = true)
            }
        }
    }

    /**
     * Only a view with id R.id.image is handled here, any other id goes to the superclass; returns
     * false, with no popup, when the message is someone else's and the viewer's own user is not
     * loaded yet.
     */
    override fun onItemLongClick(view: View, position: Int): Boolean =
        when (view.id) {
            R.id.image -> {
                (view.getTag(R.id.image) as ViewImageMessage).let { viewImageMessage ->
                    if (viewImageMessage.isSelf) {
                        // For the viewer's own message the buttons follow the send status; any
                        // status other than these three changes no button.
                        when (viewImageMessage.success) {
                            NimMessage.Status.SendSucc -> {
                                activity.getChatPopup().showDeleteButton()
                                activity.getChatPopup().showCheckboxButton()
                                // If the viewer's user is not loaded yet recall is shown; once
                                // loaded, a muted viewer gets no recall.
                                activity.imChatViewModel.selfUser.value?.also {
                                    if (it.isMuted) {
                                        activity.getChatPopup().hideReCallButton()
                                    } else {
                                        activity.getChatPopup().showReCallButton()
                                    }
                                } ?: activity.getChatPopup().showReCallButton()
                            }
                            NimMessage.Status.Sending -> {
                                activity.getChatPopup().hideReCallButton()
                                activity.getChatPopup().hideDeleteButton()
                            }
                            NimMessage.Status.SendFail -> {
                                activity.getChatPopup().hideReCallButton()
                                activity.getChatPopup().showDeleteButton()
                                activity.getChatPopup().showCheckboxButton()
                            }
                            else -> {
                            }
                        }
                    } else {
                        (activity.imChatViewModel.selfUser.value?.also { self ->
                            if (self.role == UserRole.member) {
                                // A plain member never sees recall on other people's messages.
                                activity.getChatPopup().hideReCallButton()
                            } else {
                                // A missing author hides recall. The role check reads as (co_admin
                                // author and viewer not admin) or admin author: viewer co_admin
                                // with author co_admin hides recall, while viewer admin with
                                // author co_admin goes on to the mute check.
                                viewImageMessage.user?.also { user ->
                                    if (user.role == UserRole.co_admin && self.role != UserRole.admin || user.role == UserRole.admin) {
                                        activity.getChatPopup().hideReCallButton()
                                    } else {
                                        // A muted viewer loses recall; otherwise recall shows only
                                        // when the conversation type equals the GROUP team type,
                                        // and a null conversation throws here.
                                        if (self.isMuted) {
                                            activity.getChatPopup().hideReCallButton()
                                        } else {
                                            // IM 仅在小队中提供撤回操作
                                            if (activity.imChatViewModel.conversation.value!!.type == NimTeamExt.TeamType.GROUP.get()) {
                                                activity.getChatPopup().showReCallButton()
                                            } else {
                                                activity.getChatPopup().hideReCallButton()
                                            }
                                        }
                                    }
                                } ?: activity.getChatPopup().hideReCallButton()
                            }
                        } ?: return false)
                    }

                    // The conversation must be non-null or the !! throws; the popup is anchored to
                    // the image view's parent and coloured with pop_menu_to_message_bg_color.
                    activity.getChatPopup().show(
                        null,
                        conversationIdentifier = activity.imChatViewModel.conversation.value!!.identifier,
                        null,
                        bgColor = color(activity, R.color.pop_menu_to_message_bg_color),
                        onRecall = RecallMessageAction(this, viewImageMessage),
                        onConfirmDelete = ConfirmDeleteAction(this, viewImageMessage),
                        onResend = ResendMessageAction(this, viewImageMessage),
                        anchorView = view.parent as View
                    )
                }
                // Reports the long press as handled once the popup is shown.
                true
            }
            else -> super.onItemLongClick(view, position)
        }
}

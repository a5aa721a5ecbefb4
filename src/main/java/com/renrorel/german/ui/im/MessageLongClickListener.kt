/*
 * Handles long presses on text message bubbles by setting up and showing a popup with recall,
 * delete and retry actions. The view's tag must hold the ViewTextMessage, and the chat view model
 * supplies the current user and the conversation. Delete and recall confirmations post
 * MsgIdMessageParams or MsgIdDataParams on the default EventBus, while retry calls
 * retryMessageById. The from and to bubbles decide recall visibility by different rules, and any
 * other view id falls through to the superclass.
 */
package com.renrorel.german.ui.im

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string as getString
import com.renrorel.german.im.presentation.dispatch.MsgIdDataParams
import com.renrorel.german.im.presentation.dispatch.MsgIdMessageParams
import com.renrorel.german.im.presentation.model.NimTeamExt.TeamType
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.model.UserRole
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.EventBus

class MessageLongClickListener(val activity: ImChatActivity) : MoreClickListener() {

    override fun onItemLongClick(v: View, position: Int): Boolean {
        when (v.id) {
            R.id.from_message, R.id.from_message_container -> {

                // The cast throws if the value is non-null but not a TeamMemberInfo; when it is
                // null the whole branch returns false and no popup is shown.
                val user = getChatViewModel(activity).selfUser.value as TeamMemberInfo?
                user?.let {
                    // Throws ClassCastException if the bubble's tag is not a ViewTextMessage.
                    val data = v.tag as ViewTextMessage


                    fun hideReCallButton() = getChatMessagePopup(activity).hideReCallButton()
                    fun showReCallButton() = getChatMessagePopup(activity).showReCallButton()

                    // Recall is offered only when the current user is not a plain member and not
                    // muted, the message has a known sender who is neither admin nor co_admin, and
                    // the conversation type equals the group type. For example, a co_admin viewing
                    // a member's message in a group sees recall, while anyone viewing an admin's
                    // message does not.
                    when {
                        user.role == UserRole.member -> hideReCallButton()
                        data.user == null -> hideReCallButton()
                        data.user?.role == UserRole.admin || data.user?.role == UserRole.co_admin -> hideReCallButton()
                        user.isMuted -> hideReCallButton()
                        getChatViewModel(activity).conversation.value!!.type != TeamType.GROUP.get() -> hideReCallButton()
                        else -> showReCallButton()
                    }

                    when {
                        user.role == UserRole.member -> hideReCallButton()
                        data.user == null -> hideReCallButton()
                        data.user?.role == UserRole.admin || data.user?.role == UserRole.co_admin -> hideReCallButton()
                        user.isMuted -> hideReCallButton()
                        getChatViewModel(activity).conversation.value!!.type != TeamType.GROUP.get() -> hideReCallButton()
                        else -> showReCallButton()
                    }

                    // Each callback runs when its popup entry is chosen; the recall and delete
                    // entries open an AskDialog and post only after the user confirms.
                    getChatMessagePopup(activity).show(
                        v.findViewById<AppCompatTextView>(R.id.from_message),
                        getChatViewModel(activity).conversation.value!!.identifier,
                        data.content,
                        color(activity, R.color.pop_menu_from_message_bg_color),
                        0,
                        {
                            //recall
                            AskDialog.create().apply {
                                title = this@MessageLongClickListener.activity.getString(R.string.recall_title)
                                sureClick {
                                    EventBus.getDefault().post(MsgIdDataParams(data.msgId, data))
                                }
                            }
                                .show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
                        }, {
                            //delete
                            AskDialog.create().apply {
                                title = this@MessageLongClickListener.activity.getString(R.string.delete_title)
                                sureClick {
                                    EventBus.getDefault().post(MsgIdMessageParams(data.msgId, data))
                                }
                            }
                                .show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
                        }, {
                        //retry
                        retryMessageById(activity, data.msgId, true)
                    }, v, null
                    )
                    // Returning from inside let exits onItemLongClick itself, reporting the long
                    // press as consumed.
                    return true
                }
                return false
            }

            R.id.to_message, R.id.to_message_container -> {

                val user = getChatViewModel(activity).selfUser.value as TeamMemberInfo?
                user?.let {
                    // Here recall visibility depends only on muting; if the current user is null,
                    // neither hide nor show is called before the popup opens.
                    if (user.isMuted) {
                        getChatMessagePopup(activity).hideReCallButton()
                    } else {
                        getChatMessagePopup(activity).showReCallButton()
                    }
                }

                val data = v.tag as ViewTextMessage
                getChatMessagePopup(activity).show(v.findViewById<AppCompatTextView>(R.id.to_message),
                        getChatViewModel(activity).conversation.value!!.identifier, data.content, color(activity, R.color.pop_menu_to_message_bg_color), 0, RecallTextAction(this, data), {
                    AskDialog.create().apply {
                        title = this@MessageLongClickListener.activity.getString(R.string.delete_title)
                        sureClick {
                            EventBus.getDefault().post(MsgIdMessageParams(data.msgId, data))
                        }
                    }.show(activity.supportFragmentManager, AskDialog::class.java.simpleName)
                }, {
                    //retry
                    retryMessageById(activity, data.msgId, true)
                }, v, null)
                // Consumed even when the current user is null, unlike the from-message branch.
                return true
            }
            else -> {
            }
        }
        // View ids not matched above are left to the superclass, whose result is returned
        // unchanged.
        return super.onItemLongClick(v, position)
    }

}

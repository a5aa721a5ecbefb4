/*
 * Builds and shows the long-press popup for a chat message. Only long-presses on the share
 * container are handled here; others go to the base class. The handler first decides whether the
 * recall button is visible. For the viewer's own message this depends on send status and the
 * viewer's mute state; for others' messages it depends on both users' roles, the viewer's mute
 * state and the conversation type. It then opens imPopup with recall, delete and search-mode
 * callbacks, where recall and delete confirm through an AskDialog before posting an EventBus event
 * that carries the message id and message.
 */
package com.renrorel.german.ui.im

import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.dispatch.MsgIdDataParams
import com.renrorel.german.im.presentation.dispatch.MsgIdMessageParams
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.im.presentation.policy.canRecall
import com.renrorel.german.model.UserRole
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.EventBus

class MessageLongPressListener(private val activity: ImChatActivity) : MoreClickListener() {

    override fun onItemClick(view: View, viewType: Int) {
        super.onItemClick(view, viewType)
    }

    override fun onItemLongClick(view: View, viewType: Int): Boolean {
        // For the share container the view's tag must hold a ViewCustomMessage, or the cast
        // throws.
        if (view.id != R.id.shareContainer) return super.onItemLongClick(view, viewType)
        var message = view.tag as ViewCustomMessage
        // 设置好可显示的按钮
        if (message.isSelf) {
            // 自己的消息,未发送的情况下回去掉撤回按钮
            if (message.success == NimMessage.Status.SendSucc) {
                // 发送成功才能显示
                activity.imPopup.showReCallButton()
                // The checkbox shows for both sent and failed messages; any other status leaves
                // both buttons as imPopup last had them.
                activity.imPopup.showCheckboxButton()
            } else if (message.success == NimMessage.Status.SendFail) {
                // 发送失败不能显示
                activity.imPopup.hideReCallButton()
                activity.imPopup.showCheckboxButton()
            }

            // The mute state is checked last; recall shows only for a successfully sent message
            // while not muted. A null selfUser keeps the status-based choice above.
            activity.imChatViewModel.selfUser.value?.let {
                if (it.isMuted || message.success != NimMessage.Status.SendSucc) activity.imPopup.hideReCallButton() else activity.imPopup.showReCallButton()
            }
        } else {
            // Without a loaded selfUser the viewer's role is unknown, so the long-press returns
            // false and no popup opens.
            var currentTeamMember: TeamMemberInfo? = null
            activity.imChatViewModel.selfUser.value?.let {
                currentTeamMember = it
            } ?: return false

            // 成员身份下的消息, 不给撤回
            if (currentTeamMember!!.role == UserRole.member) {
                activity.imPopup.hideReCallButton()
            } else {
                // group 团才能撤回，
                message.user?.let { user ->
                    if (user.role == UserRole.admin || (user.role == UserRole.co_admin && currentTeamMember!!.role != UserRole.admin)) {
                        // Reached when the sender is an admin, or a co_admin while the viewer is
                        // not an admin; e.g. a co_admin viewer on another co_admin's message. A
                        // message with no user info also hides recall.
                        activity.imPopup.hideReCallButton()
                    } else {
                        // 不在禁言时间内, 显示撤回
                        if (currentTeamMember!!.isMuted) {
                            activity.imPopup.hideReCallButton()
                        } else {
                            val c = activity.imChatViewModel.currentConversation.value!!
                            // Recall of another's message is offered only when the conversation
                            // type equals the GROUP team type; any other type hides it.
                            if (c.type == NimTeamExt.TeamType.GROUP.get()) {
                                activity.imPopup.showReCallButton()
                            } else {
                                activity.imPopup.hideReCallButton()
                            }
                        }

                    }
                } ?: activity.imPopup.hideReCallButton()
            }

        }

        // currentConversation must be non-null on every branch, since its identifier is passed to
        // the popup.
        val c = activity.imChatViewModel.currentConversation.value!!
        // 显示
        activity.imPopup.show(
            null,
            c.identifier,
            null,
            color(activity, R.color.pop_menu_to_message_bg_color),
            0,
            // 撤回
            {
                // Own messages are checked with canRecall and get a time-limit toast when it
                // fails; others' messages go straight to confirmation without that check.
                if (message.isSelf) {
                    if (message.canRecall()) {
                        val fm = activity.supportFragmentManager
                        AskDialog.create().also { it.title = activity.string(R.string.recall_title) }
                            .also { it.sureClick {
                                // Posted only after the user confirms; recall posts
                                // MsgIdDataParams, while delete below posts MsgIdMessageParams.
                                EventBus.getDefault().post(MsgIdDataParams(message.msgId, message))
                            } }.show(
                                fm,
                                AskDialog::class.java!!.getSimpleName()
                            )
                    } else {
                        ToastUtils.showToast(
                            MyApp.instance,
                            MyApp.instance.string(R.string.recall_limit_time)
                        )
                    }
                } else {
                    val fm = activity.supportFragmentManager
                    AskDialog.create().also { it.title = activity.string(R.string.recall_title) }
                        .also { it.sureClick {
                            EventBus.getDefault().post(MsgIdDataParams(message.msgId, message))
                        } }.show(
                            fm,
                            AskDialog::class.java!!.getSimpleName()
                        )
                }
            },
            // 删除
            {
                val fm = activity.supportFragmentManager
                AskDialog.create().also { it.title = activity.string(R.string.delete_title) }
                    .also { it.sureClick {
                        // Delete is confirmed the same way for any message, with no role, status
                        // or time check.
                        EventBus.getDefault().post(MsgIdMessageParams(message.msgId, message))
                    } }.show(
                        fm,
                        AskDialog::class.java!!.getSimpleName()
                    )
            }, {
                // 开启搜索模式
                activity.setSearchMode("", true)
            }, view, if (message.isSelf) view.findViewById(R.id.to_topic_pressed) else view.findViewById(
                R.id.from_topic_pressed
            )
        )
        // Returning true marks the long-press as handled. The popup is anchored on
        // to_topic_pressed for own messages and from_topic_pressed otherwise.
        return true
    }
}

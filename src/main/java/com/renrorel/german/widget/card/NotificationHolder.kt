/*
 * Binds one row of the notification conversation list. A full bind happens only for conversations
 * whose type is the NOTIFICATION name. It picks the avatar, the level icon and the click target
 * from the producer type, then fills in title, time, body and unread badge. A partial bind with
 * payloads refreshes just the badge. Click targets are this package's listener classes, except the
 * find-chats row, which builds its navigation arguments from the shared home view model at tap
 * time.
 */
package com.renrorel.german.widget.card

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import com.renrorel.german.CoterieViewModel as HomeViewModel
import com.renrorel.german.R
import com.renrorel.german.extension.formatBadgeCount
import com.renrorel.german.extension.TimeFormatUtils.formatMonthDayAndTime
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.ui.home.coterie.notices.AMNotification
import com.renrorel.german.ui.home.coterie.notices.NotificationConversation
import com.renrorel.german.ui.home.coterie.notices.NotificationConversationType
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder

class NotificationHolder(containerView: View) : MoreViewHolder<NotificationConversation>(containerView) {

    override fun bindData(notificationConversation: NotificationConversation, payloads: List<Any>) {
        // Non-empty payloads mean a partial update: the rest of the row keeps its earlier bind,
        // only Int payloads refresh the badge, and other payload types change nothing.
        if (payloads.isNotEmpty()) {
            // 只处理未读数据更新
            payloads.forEach {
                if (it is Int) {
                    notificationConversation.amnotification?.let { notification ->
                        bindUnreadBadge(notification)
                    }
                }
            }
        } else if (notificationConversation.type == NotificationConversationType.NOTIFICATION.name) {
            notificationConversation.amnotification?.let {
                bindProducerIcon(it)
            }
        }
    }

    private fun bindProducerIcon(notification: AMNotification) {
        // Typed Any because it holds a drawable resource id that Glide loads just like a URL
        // string. Producer types not matched below keep this generic head image and leave the
        // level icon and click listener as they were.
        var defaultAvatar: Any = R.drawable.svg_select_user_head_img_default_img
        when (notification.producerType) {
            // Only the two uvw types show the level badge; every other matched type hides it.
            NewNoticeType.uvw_team.name -> {
                defaultAvatar = R.mipmap.icon_new
                containerView.findViewById<AppCompatImageView>(R.id.levelIcon).apply {
                    background = containerView.context.getSvgDrawable(R.drawable.svg_notication_uvw_or_helper)
                    setVisible(true)
                }
                containerView.setOnClickListener(NotifyTypeClickListener(notification))
            }
            NewNoticeType.uvw_helper.name -> {
                defaultAvatar = R.drawable.ic_helper_notification_avatar
                containerView.findViewById<AppCompatImageView>(R.id.levelIcon).apply {
                    background = containerView.context.getSvgDrawable(R.drawable.svg_notication_uvw_or_helper)
                    setVisible(true)
                }
                containerView.setOnClickListener(NotifyTitleClickListener(notification))
            }
            NewNoticeType.join_apply.name -> {
                containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(false)
                defaultAvatar = R.drawable.svg_join_apply
                bindJoinApplyClick(notification)
            }
            NewNoticeType.chat_helper.name -> {
                containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(false)
                defaultAvatar = R.drawable.svg_chat_assistant
                containerView.setOnClickListener(ChatAssistantClickListener)
            }
            NewNoticeType.find_chats.name -> {
                containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(false)
                defaultAvatar = R.drawable.svg_explore_chat
                bindFindChatsClick(notification)
            }
            NewNoticeType.notification_helper.name -> {
                containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setVisible(false)
                defaultAvatar = R.drawable.svg_notification_helper
                containerView.setOnClickListener(NotifyDetailClickListener(notification))
            }
        }
        // A non-empty notification.avatar wins; otherwise the per-type drawable is loaded, cropped
        // to a circle.
        GlideLoader.with(containerView.context)
                .load(if (notification.avatar.isNullOrEmpty()) defaultAvatar else notification.avatar)
                .transform(CircleTransformation())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(containerView.findViewById<AppCompatImageView>(R.id.avatar))
        containerView.findViewById<EmojiAppCompatTextView>(R.id.name).text = notification.title
        // A zero or negative createTime hides the time with INVISIBLE, which keeps its space so
        // the row layout does not shift.
        if (notification.createTime > 0L) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.time).text = formatMonthDayAndTime(notification.createTime)
            containerView.findViewById<EmojiAppCompatTextView>(R.id.time).visibility = View.VISIBLE
        } else {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.time).visibility = View.INVISIBLE
        }
        containerView.findViewById<EmojiAppCompatTextView>(R.id.body).text = notification.content
        bindUnreadBadge(notification)
    }

    /**
     * unReadShowType 1 shows the numeric badge, 2 shows a dot, and any other value hides both;
     * either one needs unReadCount above 0. Example: type 2 with 3 unread shows only the dot,
     * while the count text is still set but hidden.
     */
    private fun bindUnreadBadge(notification: AMNotification) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.count).apply {
            setVisible(notification.unReadShowType == 1 && notification.unReadCount > 0)
            text = formatBadgeCount(notification.unReadCount)
        }
        containerView.findViewById<AppCompatImageView>(R.id.count_dot).apply {
            setVisible(notification.unReadShowType == 2 && notification.unReadCount > 0)
        }
    }

    private fun bindJoinApplyClick(notification: AMNotification) {
        containerView.setOnClickListener(JoinApplyListClickListener)
    }

    private fun bindFindChatsClick(notification: AMNotification) {
        containerView.setOnClickListener {
            // The view model is fetched at tap time from the activity scope, so the row's context
            // must be an AppCompatActivity. It supplies the current coterie identifier, falling
            // back to an empty string.
            val mCoterieViewModel = ViewModelProviders.of(containerView.context as AppCompatActivity)
                .get(HomeViewModel::class.java)
            it.findNavController().navigate(R.id.toImNav, Bundle().apply {
                putString("identifier", mCoterieViewModel.coteries.value?.identifier ?: "")
                putString("witch", "exploreChat")
            })
            // Posts a ReadNotification event for this coterie and the find_chats type, after
            // navigation has started.
            ChatListRepository.postEvent(ChatListEvent.ReadNotification,
                ReadNotificationParams(mCoterieViewModel.coteries.value?.identifier ?: "", NewNoticeType.find_chats.name))
        }
    }
}

/*
 * Binds a chat system-notice row: one branch per ViewNotificationType builds the notice text,
 * writes it into the system_message view and shows system_message_container. The selfUser and
 * identifier fields are filled through MoreInject. The identifier picks the circle whose cached
 * theme color tints nickname mention spans, and selfUser is passed on when building recall text.
 * Invite and kick notices need the row to sit in an ImChatActivity, since its context is cast to
 * that type.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R as ViewIds
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.appendIdentifier as fillPlaceholder
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.im.presentation.model.ViewNotificationType
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.InterceptView
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class SystemMessageHolder(view: View) : MoreViewHolder<ViewCustomMessage>(view) {

    // 自己的user
    @MoreInject("selfUser")
    private var selfUser: TeamMemberInfo? = null

    /**
     * This is the circle identifier used to look up the cached theme color in bindData.
     */
    @MoreInject("identifier")
    private var identifier: String = ""  //当前圈子的id

    /**
     * Types with no branch here, and an invite notice outside a group session, leave the text and
     * container visibility from the row's previous binding untouched.
     */
    override fun bindData(data: ViewCustomMessage, payloads: List<Any>) {
        val container: InterceptView = itemView.findViewById(ViewIds.id.system_message_click)

        // The click-intercepting overlay follows the message's checkBoxVisible flag.
        container.setVisible(data.checkBoxVisible)

        // LinkMovementMethod lets taps reach the MentionSpan. The check sets it only once per view
        // instead of on every bind.
        if((itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).movementMethod !is LinkMovementMethod) {
            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).movementMethod = LinkMovementMethod.getInstance()
        }

        // This is null when the circle is not cached or has no theme color, and MentionSpan then
        // receives null.
        val color :Int? =
            SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color()

        if (data.type == ViewNotificationType.InviteMember) {
            val builder = SpannableStringBuilder()
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                val mentionSpan = MentionSpan(data.sessionId, data.id, itemView.context as ImChatActivity, color = color)
                // The span covers the nickname and its trailing space; for example, nickName "Ann"
                // gives a span from 0 to 4. The extra space appended after it lies outside the
                // span, and EXCLUSIVE_EXCLUSIVE keeps later appends from joining it.
                val start = builder.length
                builder.append(data.nickName + " ")
                builder.setSpan(mentionSpan, start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append(" ")
                val string = MyApp.instance.getString(R.string.im_join_group_chat)
                // spaceName fills the format argument of im_join_group_chat.
                val content = String.format(string, data.spaceName)
                builder.append(content)
                (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = builder
                (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE
            }
        }
        //踢人
        else if (data.type == ViewNotificationType.KickMember) {

            val builder = SpannableStringBuilder()
            // Outside a group session the builder stays empty, yet the empty text is still set and
            // the container is shown.
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                builder.append(string(MyApp.instance, R.string.im_you))
                val mentionSpan = MentionSpan(data.sessionId, data.id, itemView.context as ImChatActivity, color = color)
                // With an im_you prefix of length n, the span runs from n over the space-padded
                // nickname; for example, n = 3 and "Ann" give a span from 3 to 8.
                val start = builder.length
                builder.append(" " + data.nickName + " ")
                builder.setSpan(mentionSpan, start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                val string = MyApp.instance.getString(R.string.im_kick_out)
                val content = String.format(string, data.spaceName)
                builder.append(content)
            }

            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = builder
            (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE
        }
        //时间标记
        else if (data.type == ViewNotificationType.TimeTag) {
            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = data.time
            (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE
        }
        //关闭圈子聊天
        else if (data.type == ViewNotificationType.MuteTeam) {

            var builder = SpannableStringBuilder()
            // appendIdentifier combines the close-chat string with the message's identifier before
            // it is set.
            builder.append(fillPlaceholder(string(MyApp.instance, R.string.im_close_chat), data.identifier))

            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = builder
            (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE
        }
        //打开圈子聊天
        else if (data.type == ViewNotificationType.UnMuteTeam) {
            val builder = SpannableStringBuilder()

            builder.append(fillPlaceholder(string(MyApp.instance, R.string.im_open_chat), data.identifier))

            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = builder
            (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE
        }
        //禁言
        else if (data.type == ViewNotificationType.Shutup) {

            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = data.customNotice
            (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE
        }
        //非圈子成员
        else if (data.type == ViewNotificationType.NotMember) {

            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = data.customNotice
            (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE
        } else if (data.type == ViewNotificationType.RecallMessage) {
            // Recall text is built by ImageUrlUtils from the whole message, selfUser (null if it
            // was never injected) and the hosting ImChatActivity.
            logDebug("xiaoming", "binddata")
            (itemView.findViewById<AppCompatTextView>(ViewIds.id.system_message)).text = ImageUrlUtils.buildRecallText(data, selfUser,
                    itemView.context as ImChatActivity)
            (itemView.findViewById<RelativeLayout>(ViewIds.id.system_message_container)).visibility = View.VISIBLE

        }
    }
}

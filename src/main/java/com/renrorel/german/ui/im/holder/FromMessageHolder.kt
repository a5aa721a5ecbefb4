/*
 * Binds one incoming text message to a chat list row, sharing the activity's ImChatViewModel with
 * every other row for the selected message ids and the current coterie role. bindData takes one of
 * two paths. A non-empty payload list makes a partial update: an Int payload sets the read count,
 * and a Boolean payload re-reads the checkbox from the selection set. Otherwise it does a full
 * bind that builds a spannable body with mention and URL spans and sets the avatar, badge,
 * nickname, read status and click handlers. The identifier is injected under the key "identifier"
 * and keys the cached theme colour.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R as ViewIds
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.ImConfig
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.ImChatViewModel
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.EndImageTextView
import com.renrorel.german.widget.ImPopupWindow
import com.renrorel.german.widget.InterceptView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import java.util.regex.Pattern
import com.werb.glideman.CircleTransformation

class FromMessageHolder(view: View) : MoreViewHolder<ViewTextMessage>(view) {
    private val gson = Gson()

    /**
     * Scoped to the activity through the row's context, so construction needs that context to be
     * an AppCompatActivity, and every row sees the same selection and coterie state.
     */
    private val chatViewModel = ViewModelProviders.of(itemView.context as AppCompatActivity)
            .get(ImChatViewModel::class.java)

    private val pop by lazy { ImPopupWindow(view.context) }

    private val ctx = view.context

    /**
     * Only resolved when a group avatar is long-pressed, so rows that are never long-pressed never
     * touch this provider.
     */
    private val userViewModelLazy = lazy { ViewModelProvider(ctx as AppCompatActivity).get(UserViewModel::class.java) }
    private val userViewModel by userViewModelLazy

    @MoreInject("identifier")
    private var identifier = ""

    /**
     * Falls back to a fresh empty set when nothing has been posted yet, so contains() is false for
     * every message.
     */
    private fun getCheckedIds(): Set<String> {
        return chatViewModel.selectedIds.value ?: mutableSetOf<String>()
    }

    init {
        // 设置check_box 选中/未选中状态图标
        val state_pressed = intArrayOf(android.R.attr.state_checked)
        val state_normal = intArrayOf()
        val cb_state_list = StateListDrawable()
        cb_state_list.addState(state_pressed, ctx.getSvgDrawable(R.drawable.ic_svg_photo_source_check))
        cb_state_list.addState(state_normal, ctx.getSvgDrawable(R.drawable.svg_im_2_topic_unchecked))
        itemView.findViewById<AppCompatCheckBox>(ViewIds.id.from_message_checkbox).apply {
            background = cb_state_list
            isEnabled = true
        }
    }

    override fun bindData(data: ViewTextMessage, payloads: List<Any>) {
        val contentView = itemView.findViewById<AppCompatTextView>(ViewIds.id.from_message)

        // ClickableSpans only receive taps under LinkMovementMethod, and the check avoids
        // reassigning it on every bind.
        if (contentView.movementMethod !is LinkMovementMethod) {
            contentView.movementMethod = LinkMovementMethod.getInstance()
        }

        // Partial rebind: only the parts named by each payload are touched, then the method
        // returns before the full bind.
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                // An Int payload is a new read count. It is stored on data so a later full bind
                // shows the same number, but only when the coterie is known, the session is a
                // group and the role is not member.
                if (payload is Int) {
                    val coterie = chatViewModel.coterieState.value
                    coterie?.also {

                        if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && coterie.role != UserRole.member) {
                            data.readcount = payload
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.from_message_read_status).apply {
                                text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                                visibility = View.VISIBLE
                            }
                        }
                    }
                } else if (payload is Boolean) {
                    // The Boolean's own value is ignored; the checked state always comes from the
                    // shared selection set.
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.id.from_message_checkbox).also {
                        it.isChecked = getCheckedIds().contains(data.msgId)
                    }
                }
            }
            return
        }

        val themeColor = SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()
        itemView.findViewById<FrameLayout>(ViewIds.id.from_message_container).apply {
            // mutate() keeps the tint from spreading to other views that share this drawable's
            // state, and SRC_IN paints the card colour only where the background shape is opaque.
            background.mutate().colorFilter = PorterDuffColorFilter(
                    color(R.color.colorCardBgLevel2)
                    , PorterDuff.Mode.SRC_IN)
        }
        itemView.findViewById<InterceptView>(ViewIds.id.from_message_check_click).apply {
            this.setVisible((data.checkBoxVisible))
        }
        itemView.findViewById<AppCompatCheckBox>(ViewIds.id.from_message_checkbox).apply {
            this.setVisible(data.checkBoxVisible)

            isChecked = getCheckedIds().contains(data.msgId)
        }
        // A tap on the overlay toggles the checkbox through performClick, then passes this message
        // id to deleteMessage on the shared view model.
        itemView.findViewById<InterceptView>(ViewIds.id.from_message_check_click).setOnClickListener {

            itemView.findViewById<AppCompatCheckBox>(ViewIds.id.from_message_checkbox).performClick()

            chatViewModel.deleteMessage(data.msgId)
        }
        // Null when the message has no extension map or no entry under the mention key, which
        // skips all mention styling.
        val remoteEx = data.remoteEx?.get(MentionResult.mentionKey())

        val string = data.content
        val span = SpannableStringBuilder(string)

        remoteEx?.also {
            // Malformed JSON gives null instead of throwing, so a bad extension only drops the
            // mention spans.
            val result = try {
                gson.fromJson<MentionResult>(remoteEx.toString(), MentionResult::class.java)
            } catch (e: Exception) {
                null
            }
            result?.also {
                result.users?.also { users ->
                    for (user in users) {
                        // Quoting makes characters such as "." or "(" in a nickname match
                        // literally. Every occurrence of prefix plus nickname gets a span, and
                        // users with a null id get none.
                        val pattern = Pattern.compile(Pattern.quote(MentionResult.mentionPrefix() + user.nickname))
                        // setSpan never changes the text, so indices found in this plain copy line
                        // up with the builder.
                        val matcher = pattern.matcher(span.toString())
                        while (matcher.find()) {
                            // "@" + nickName 在文本里的起始位置
                            val start = matcher.start()
                            // "@" + nickName 在文本里的结束位置
                            val end = matcher.end()
                            user.id?.also {
                                span.setSpan(MentionSpan(
                                        data.sessionId, it,
                                        itemView.context as ImChatActivity, color = themeColor),
                                        start, end, SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
                }
            }
        }


        // Runs after the mention pass over the same text, so a URL inside a mention gets both
        // spans.
        val m = ImConfig.urlPattern.matcher(span)
        while (m.find()) {
            val url = m.group()
            val realUrl = if (url.startsWith("http")) url else "http://${url}"
            val start = m.start()
            // The end comes from the matched text's length, not from realUrl, so the added scheme
            // never shifts the span past the match.
            span.setSpan(UrlClickableSpan(realUrl, themeColor), start, start + url.length, SPAN_INCLUSIVE_EXCLUSIVE)
        }

        contentView.text = span
        // The message is stored as a tag on both long-clickable views so their handlers can read
        // it from the view.
        itemView.findViewById<FrameLayout>(ViewIds.id.from_message_container).tag = data
        contentView.tag = data

        addOnLongClickListener(itemView.findViewById<FrameLayout>(R.id.from_message_container))
        addOnLongClickListener(contentView)
        // Only the row at layout position 0 shows the slider.
        if(layoutPosition == 0) itemView.findViewById<View>(ViewIds.id.from_message_slider).visibility = View.VISIBLE
        else itemView.findViewById<View>(ViewIds.id.from_message_slider).visibility = View.GONE
        val headImageView = itemView.findViewById<AppCompatImageView>(ViewIds.id.from_message_head_image)
        // Avatar, badge and nickname are only set when the message carries a user.
        data.user?.also { user ->
            GlideLoader.with(headImageView).load(user.avatarUrl).placeholder(R.drawable.svg_select_user_head_img_default_img).transform(CircleTransformation()).into(headImageView)
            user.role.bindRoleBadge(
                itemView.findViewById<AppCompatImageView>(ViewIds.id.from_message_badge),
                40,
                user.level,
                itemView.findViewById<AppCompatImageView>(ViewIds.id.levelIcon)
            )
            itemView.findViewById<EndImageTextView>(ViewIds.id.from_message_nickname).setContent(user.isVip, SpannableStringBuilder(user.nickname), dp2px(12f), data.identifier)
        }
        // When the coterie is known, group sessions viewed by a non-member role show the read
        // count, and the other cases use INVISIBLE so the row keeps its space.
        chatViewModel.coterieState.value?.also {
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && it.role != UserRole.member) {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.from_message_read_status).apply {
                    text = itemView.context.getString(R.string.im_read_stat, data.readcount)
                    visibility = View.VISIBLE
                }
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.from_message_read_status).apply {
                    visibility = View.INVISIBLE
                }
            }
        }
        // Two async lookups run in turn: first the viewer's own membership, then the sender's, and
        // the profile opens only if both return non-null and the viewer is in the team. A viewer
        // who is not in the team gets a toast.
        headImageView.setOnClickListener {
            TeamSessionManager.fetchSelfMemberAsync(data.sessionId, object : ConversationChangeListener {
                override fun onConversationChanged(self: TeamMemberInfo?) {
                    self?.also {
                        if (self.isInTeam)
                            TeamSessionManager.fetchMemberAsync(data.sessionId, data.userId, object : ConversationChangeListener {
                                override fun onConversationChanged(member: TeamMemberInfo?) {
                                    member?.also {
                                        (itemView.context as ImChatActivity).openUserProfile(it.userId)
                                    }
                                }
                            })
                        else
                            itemView.context.toast(MyApp.instance.string(R.string.im_not_in_team))
                    }

                }

            })
        }
        // Avatar long-press is registered only for group sessions.
        if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
            headImageView.setOnLongClickListener {
                userViewModel.findUser(data.identifier, data.userId)
                return@setOnLongClickListener true
            }
        }

        // One-to-one chats hide the nickname, and every other session type shows it.
        if (data.sessionType == NimTeamExt.TeamType.C2C.get()) {
            itemView.findViewById<EndImageTextView>(ViewIds.id.from_message_nickname).visibility = View.GONE
        } else {
            itemView.findViewById<EndImageTextView>(ViewIds.id.from_message_nickname).visibility = View.VISIBLE
        }
    }


}

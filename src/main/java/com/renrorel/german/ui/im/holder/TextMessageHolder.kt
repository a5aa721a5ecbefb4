/*
 * Renders one text-message row in the chat list and keeps it in step with the activity-wide
 * ImChatViewModel, whose selectedIds set all rows share. bindData takes one of two paths: with
 * payloads it only refreshes the read count or the selection tick, and without them it rebuilds
 * the whole row. A full rebuild covers the theme tint, selection controls, read status, mention
 * and URL spans, send-state icons, avatar and badge, and click handlers. The theme comes from
 * SingleCoterieCache using the injected spaceId. The checkbox drawable is built once in init,
 * because the row layout is reused across binds.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R as ViewIds
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.ImConfig
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.dispatch.TextTypeParams
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.ImChatViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.ImPopupWindow
import com.renrorel.german.widget.InterceptView
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.greenrobot.eventbus.EventBus
import java.util.LinkedHashSet
import java.util.regex.Pattern
import com.werb.glideman.CircleTransformation

class TextMessageHolder(view: View) : MoreViewHolder<ViewTextMessage>(view) {

    /**
     * Scoped to the hosting activity, so every holder in the same screen sees the same selection
     * set. The context must be an AppCompatActivity, or the cast throws.
     */
    private val viewModel =
        ViewModelProviders.of(containerView.context as AppCompatActivity).get(ImChatViewModel::class.java)

    /**
     * Filled in by MoreInject under the key "identifier". Until then it is empty, and the cache
     * lookup in a full bind uses that value.
     */
    @MoreInject("identifier")
    private var spaceId: String = ""
    private val gson = Gson()

    private val ctx: Context = view.context

    /**
     * When the LiveData holds no value, this returns a new empty set that is not stored anywhere,
     * so every contains check on it is false.
     */
    private fun checkedMsgIds(): MutableSet<String> {
        return viewModel.selectedIds.value ?: LinkedHashSet()
    }

    /**
     * A non-empty payloads list means a partial update: an Int carries a new read count, and a
     * Boolean only signals that the tick should be reread from the shared set. The Boolean's own
     * value is not used.
     */
    override fun bindData(data: ViewTextMessage, payloads: List<Any>) {


        (a(ViewIds.id.to_message) as AppCompatTextView).run {
            // Link movement is needed for the clickable spans set later to react to taps. The type
            // check avoids replacing it on every rebind.
            if (movementMethod !is LinkMovementMethod) {
                movementMethod = LinkMovementMethod.getInstance()
            }
        }


        // partial update: read count or selection state
        if (payloads.isNotEmpty()) {
            for (x in payloads) {
                when (x) {
                    is Int -> {
                        // Same guard as the full bind: only sent group messages show a count. For
                        // example, a payload of 3 stores readcount = 3 and shows im_read_stat
                        // formatted with 3.
                        if (data.success == NimMessage.Status.SendSucc) {
                            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                                data.readcount = x
                                (a(ViewIds.id.to_message_read_status) as EmojiAppCompatTextView).text =
                                    itemView.context.getString(R.string.im_read_stat, data.readcount)
                                (a(ViewIds.id.to_message_read_status) as EmojiAppCompatTextView).visibility = View.VISIBLE
                            }
                        }
                    }
                    is Boolean -> {
                        (a(ViewIds.id.to_message_checkbox) as AppCompatCheckBox).isChecked = checkedMsgIds().contains(data.msgId)
                    }
                }
            }
        } else {
            // Full bind path; every view is reset here, because the holder may have shown a
            // different message before.
            val response = SingleCoterieCache.instance.getCoterie(spaceId)

            // Null when there is no cached entry or theme color; the mention and URL spans then
            // get a null color.
            val themeColor = response?.space?.theme_color?.color()
            // mutate() gives this row its own drawable state, so the color filter does not tint
            // other views that share the same background.
            response?.space?.theme_color?.let {
                (a(ViewIds.id.to_message_container) as FrameLayout).background.mutate().colorFilter =
                    PorterDuffColorFilter(it.punchColor(), PorterDuff.Mode.SRC_IN)
            }


            (a(R.id.to_message_check_click) as InterceptView).setVisible(data.checkBoxVisible)
            (a(R.id.to_message_checkbox) as AppCompatCheckBox).setVisible(data.checkBoxVisible)
            (a(ViewIds.id.to_message_checkbox) as AppCompatCheckBox).isChecked = checkedMsgIds().contains(data.msgId)
            (a(ViewIds.id.to_message_check_click) as InterceptView).setOnClickListener {
                (a(ViewIds.id.to_message_checkbox) as AppCompatCheckBox).performClick()
                // performClick runs first, so the checkbox toggles before the message id is passed
                // to the view model.
                viewModel.deleteMessage(data.msgId)
            }

            // Read status appears only for successfully sent group messages. INVISIBLE rather than
            // GONE keeps its space, so the bubble layout does not shift between states.
            if (data.success == NimMessage.Status.SendSucc) {
                if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                    (a(ViewIds.id.to_message_read_status) as EmojiAppCompatTextView).text =
                            itemView.context.getString(R.string.im_read_stat, data.readcount)
                    (a(ViewIds.id.to_message_read_status) as EmojiAppCompatTextView).visibility = View.VISIBLE
                } else {
                    (a(ViewIds.id.to_message_read_status) as EmojiAppCompatTextView).run {
                        visibility = View.INVISIBLE
                    }
                }
            } else {
                (a(ViewIds.id.to_message_read_status) as EmojiAppCompatTextView).run {
                    visibility = View.INVISIBLE
                }
            }

            // Mention data sits in remoteEx under a fixed key, and it is parsed from its
            // toString() form.
            val mentionObj = data.remoteEx?.get(MentionResult.remoteExKey())
            val str = data.content
            val spanStr = SpannableStringBuilder(str)

            if (mentionObj != null) {
                var mentionObjResult: MentionResult? = null

                // On a parse error mentionObjResult stays null, so the text is still shown, just
                // without mention spans.
                try {
                    mentionObjResult = gson.fromJson<MentionResult>(
                            mentionObj.toString(),
                            MentionResult::class.java
                    )
                } catch (e: Exception) {
                    // malformed mention data is ignored
                }


                // Pattern.quote makes the nickname match literally. A nickname "a.b" matches only
                // "a.b" after the prefix, not "axb". Every occurrence gets a span, and users with
                // a null id are matched but left unspanned.
                mentionObjResult?.users?.forEach { user ->
                    val matcher = Pattern.compile(MentionResult.mentionPrefix() + Pattern.quote("${user.nickname}")).matcher(spanStr.toString())
                    while (matcher.find()) {
                        val start = matcher.start()
                        val end = matcher.end()

                        user.id?.let {
                            spanStr.setSpan(
                                    MentionSpan(
                                            data.sessionId,
                                            it,
                                            itemView.context as ImChatActivity,
                                            from = false,
                                            color = themeColor
                                    ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }


            // URL spans go onto the same builder after the mention spans, so a URL inside a
            // mention keeps both spans.
            ImConfig.urlPattern.matcher(spanStr).apply {
                while (find()) {
                    val url = group()
                    val urlString = if (!url.startsWith("http")) {
                        "http://$url"
                    } else {
                        url
                    }
                    // The span length comes from the matched text, not from urlString, so the
                    // added scheme never pushes the span past the match.
                    val start = this.start()
                    spanStr.setSpan(UrlClickableSpan(urlString, themeColor), start, start + url.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }

            (a(ViewIds.id.to_message) as AppCompatTextView).run {
                text = spanStr
            }

            (a(ViewIds.id.to_message_container) as FrameLayout).run {
                // The message is stored as the tag on both the container and the text view.
                tag = data
            }
            (a(ViewIds.id.to_message) as AppCompatTextView).run {
                tag = data
            }
            (a(ViewIds.id.to_message_container) as FrameLayout).run {
                addOnLongClickListener(this)
            }
            (a(ViewIds.id.to_message) as AppCompatTextView).run {
                addOnLongClickListener(this)
            }

            // layoutPosition is the item's position in the laid-out list, so only the row at
            // position 0 shows the slider.
            if (layoutPosition == 0) {
                a(ViewIds.id.to_message_slider)!!.visibility = View.VISIBLE
            } else {
                a(ViewIds.id.to_message_slider)!!.visibility = View.GONE
            }

            // Exactly one of error icon or progress bar can show. Only the succeeded and failed
            // states change the popup's recall button.
            if (data.success == NimMessage.Status.SendSucc) {
                (a(ViewIds.id.to_message_error) as AppCompatImageView).run { visibility = View.GONE }
                (a(ViewIds.id.to_message_progress_bar) as MaterialProgressBar).run { visibility = View.GONE }
                pop.showReCallButton()
            } else if (data.success == NimMessage.Status.Sending) {
                (a(ViewIds.id.to_message_error) as AppCompatImageView).run { visibility = View.GONE }
                (a(ViewIds.id.to_message_progress_bar) as MaterialProgressBar).run { visibility = View.VISIBLE }
            } else if (data.success == NimMessage.Status.SendFail) {
                (a(R.id.to_message_error) as AppCompatImageView).setImageDrawable(MyApp.instance.getSvgDrawable(R.drawable.svg_im_send_error))
                (a(ViewIds.id.to_message_error) as AppCompatImageView).run { visibility = View.VISIBLE }
                (a(ViewIds.id.to_message_progress_bar) as MaterialProgressBar).run { visibility = View.GONE }
                pop.hideReCallButton()
            }

            (a(ViewIds.id.to_message_error) as AppCompatImageView).setOnClickListener(ResendClickListener(data))

            // With a null user, the avatar, badge and level icon are left as they were.
            data.user?.let {
                (a(ViewIds.id.to_message_head_image) as AppCompatImageView).run {
                    GlideLoader.with(this)
                        .load(it.avatarUrl)
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(CircleTransformation())
                        .into(this)
                }

                val role = it.role
                role.bindRoleBadge(
                    a(ViewIds.id.to_message_badge) as AppCompatImageView,
                    40,
                    it.level,
                    a(ViewIds.id.levelIcon) as AppCompatImageView?
                )
            }

            (a(ViewIds.id.to_message_head_image) as AppCompatImageView).setOnClickListener(object : View.OnClickListener {
                // Two async lookups chain here. The profile opens only if the current user's own
                // member record exists and is in the team, and the tapped sender's record then
                // resolves. A null self record does nothing, and a self record outside the team
                // shows a toast.
                override fun onClick(v: View) {
                    TeamSessionManager.fetchSelfMemberAsync(
                        data.sessionId,
                        object : ConversationChangeListener {
                            override fun onConversationChanged(selfMember: TeamMemberInfo?) {
                                if (selfMember != null) {
                                    if (selfMember.isInTeam) {
                                        TeamSessionManager.fetchMemberAsync(data.sessionId, data.userId, object : ConversationChangeListener {
                                            override fun onConversationChanged(member: TeamMemberInfo?) {
                                                if (member != null) {
                                                    (itemView.context as ImChatActivity).openUserProfile(member.userId)
                                                }
                                            }

                                        })
                                    } else {
                                        ToastUtils.show(itemView.context, MyApp.instance.string(R.string.im_not_in_team))
                                    }
                                }
                            }

                        })
                }

            })
        }

    }

    /**
     * Resending asks for confirmation first. If the context is not an AppCompatActivity, the safe
     * cast makes a click do nothing.
     */
    inner class ResendClickListener(private val data: ViewTextMessage) : View.OnClickListener {
        override fun onClick(v: View?) {
            (itemView.context as? AppCompatActivity)?.supportFragmentManager?.run {
                AskDialog.newInstance().apply {
                    title = string(R.string.im_resend_message)
                    sureClick(string(R.string.im_resend)) {
                        // The message's content and the message itself are handed to whatever
                        // EventBus subscriber handles TextTypeParams.
                        EventBus.getDefault().post(TextTypeParams(data.content, data))
                    }
                }.show(this, AskDialog::class.java.simpleName)
            }
        }

    }

    /**
     * Created on first use, which happens during a full bind of a succeeded or failed message.
     */
    private val pop: ImPopupWindow by lazy { ImPopupWindow(view.context) }

    /**
     * StateListDrawable uses the first state set that matches, so the checked entry must be added
     * before the empty set.
     */
    init {
        val drawable = StateListDrawable()
        val checkedState = IntArray(1)
        checkedState[0] = android.R.attr.state_checked
        drawable.addState(
            checkedState,
            ctx.getSvgDrawable(R.drawable.ic_svg_photo_source_check
            )
        )
        // An empty state set matches any state, so this entry is the fallback for an unchecked
        // box.
        val uncheckState = IntArray(0)
        drawable.addState(
            uncheckState, ctx.getSvgDrawable(R.drawable.svg_im_2_topic_unchecked
            )
        )
        (a(ViewIds.id.to_message_checkbox) as AppCompatCheckBox).background = drawable
        (a(ViewIds.id.to_message_checkbox) as AppCompatCheckBox).isEnabled = true
    }
}

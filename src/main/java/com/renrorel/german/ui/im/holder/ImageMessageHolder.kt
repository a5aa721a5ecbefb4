/*
 * Binds an image chat message into a list row, in two modes. If payloads are given, only the read
 * count or the checkbox state is refreshed. Otherwise the whole row is bound: selection checkbox,
 * image, sender avatar, badge, nickname, read status and listeners. Selection state and the
 * pending-message list come from an ImChatViewModel scoped to the hosting activity, so every
 * holder in the chat reads and writes the same state. The image is resized and reloaded only when
 * its path differs from the path tagged on the view. This keeps a recycled row showing the same
 * picture from loading it again.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string as getAppString
import com.renrorel.german.extension.string as getContextString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.ImConfig
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.ImChatViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.widget.EndImageTextView
import com.renrorel.german.widget.InterceptView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.io.File
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation

class ImageMessageHolder(view: View) :
    MoreViewHolder<ViewImageMessage>(view) {
    private val ctx: Context = view.context

    /**
     * Scoped to the activity, not the holder, so all rows share one selection set and pending
     * list; the view's context must be an AppCompatActivity or this cast throws during
     * construction.
     */
    private val chatViewModel =
        ViewModelProviders.of(view.context as AppCompatActivity)[ImChatViewModel::class.java]

    init {
        // The checked state is added before the empty state set because an empty set matches every
        // state; added first, it would hide the checked icon.
        val drawable = StateListDrawable().apply {
            this.addState(
                intArrayOf(android.R.attr.state_checked), ctx.getSvgDrawable(
                    R.drawable.ic_svg_photo_source_check
                )
            )
            this.addState(
                intArrayOf(), ctx.getSvgDrawable(
                    R.drawable.svg_im_2_topic_unchecked
                )
            )
        }
        view.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).background = drawable

        view.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isEnabled =
            true

    }

    /**
     * Lazy, so the user view model is only looked up the first time a group avatar is
     * long-pressed.
     */
    private val userViewModel by lazy {
        ViewModelProvider(ctx as AppCompatActivity)[UserViewModel::class.java]

    }

    /**
     * Falls back to an empty set while the LiveData holds null, so contains() below simply reports
     * unchecked.
     */
    private val selectedMsgIds: Set<String>
        get() = chatViewModel.selectedIds.value ?: mutableSetOf<String>()


    override fun bindData(data: ViewImageMessage, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                // An Int payload carries a new read count; a Boolean payload only signals that
                // selection changed, and its own value is ignored in favour of re-reading the
                // shared selection set.
                when (it) {
                    is Int -> {
                        // If the session is not a group, or coterieState is null, or the role is
                        // member, the Int payload changes nothing, not even the stored readcount.
                        chatViewModel.coterieState.value?.let { t ->
                            if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && t.role != UserRole.member) {
                                data.readcount = it
                                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).text =
                                    itemView.context.getString(R.string.im_read_stat, data.readcount)
                                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).visibility =
                                    View.VISIBLE
                            }
                        }
                    }
                    is Boolean ->
                        itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isChecked =
                            selectedMsgIds.contains(data.msgId)


                }
            }
            // The partial path returns before the image, user and listener code, so those keep
            // whatever the last full bind set.
            return
        } else {
            itemView.findViewById<InterceptView>(ViewIds.from_image_check_click).setVisible(
                data.checkBoxVisible
            )
            itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).setVisible(
                data.checkBoxVisible
            )
            itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isChecked =
                selectedMsgIds.contains(data.msgId)
        }
        // The InterceptView sits over the checkbox and takes the tap. With 49 pending the box
        // toggles; with 50 it toggles only if already checked; with 50 unchecked or 51 and more,
        // only the limit toast shows.
        itemView.findViewById<InterceptView>(ViewIds.from_image_check_click).setOnClickListener {
            val maxSelect = chatViewModel.pendingMessages.size

            if (maxSelect >= 50) {
                if (maxSelect == 50 && itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).isChecked) {
                    itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).performClick()
                    chatViewModel.deleteMessage(data.msgId)
                    return@setOnClickListener

                }
                ToastUtils.show(getAppString(R.string.im_2_topic_image_checkbox_limit))
           } else {
                itemView.findViewById<AppCompatCheckBox>(ViewIds.from_image_checkbox).performClick()
                chatViewModel.deleteMessage(data.msgId)
            }

        }
        // A local file path wins; otherwise a gif loads its full url so it can animate, and any
        // other image loads its thumbnail.
        val uri: Uri = if (data.path.isNotEmpty()) {
            Uri.fromFile(File(data.path))
        } else {
            // Lowercased, so an extension of "GIF" or "Gif" still counts as a gif.
            val isGif = data.ext.lowercase() == "gif"
            when {
                isGif -> Uri.parse(data.url)
                else -> Uri.parse(data.thumb)
            }
        }
        // A missing tag reads as an empty string, which no uri path equals, so the first bind of a
        // view always sizes and loads the image.
        val currentUrl=itemView.findViewById<AppCompatImageView>(R.id.image).getTag(R.id.im_image_url) as String? ?: ""
        if (currentUrl!=uri.path){

        // Fit the image into the configured show size, keeping its aspect ratio
        val maxWidth = ImConfig.ImageSizeConfig.maxImageShowWidth.toInt()
        val minWidth = ImConfig.ImageSizeConfig.minImageShowWidth

        // Height over width: a 400x800 image gives ratio 2.0, a 800x400 image gives 0.5.
        val ratio = data.h.toFloat() / data.w

        var h: Int
        var w: Int
        // A tall image: with maxWidth 600 and ratio 2.0, 1200 exceeds 600, so h is 600 and w is
        // 300, raised to minWidth if 300 is below it. A wide image with ratio 0.5 gives w 600 and
        // h 300.
        if (maxWidth < (maxWidth * ratio).toInt()) {
            h = maxWidth
            w = (maxWidth / ratio).toInt()
            if (w < minWidth) {
                w = minWidth.toInt()
                h = maxWidth
            }
        } else {
            w = maxWidth
            h = (maxWidth * ratio).toInt()
        }

        // A very wide image (ratio near 0) truncates h to 0. Height falls back to minWidth and the
        // width stays at maxWidth, so the view neither collapses nor exceeds the maximum width.
        if (h == 0) {
            h = minWidth.toInt()
            w = maxWidth
        }

        // Second guard, for a width that truncated to 0; recomputes h from
        // full width.
        if (w == 0) {
            w = maxWidth
            h = (maxWidth * ratio).toInt()
        }
        // The layout params are changed in place before loading, so the row takes its final size
        // at once instead of jumping when the bitmap arrives.
        itemView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams.height = h
        itemView.findViewById<AppCompatImageView>(ViewIds.image).layoutParams.width = w
        // The tag is written only after a new size and load, and it is what the check above
        // compares against on the next bind.
        itemView.findViewById<AppCompatImageView>(R.id.image).setTag(R.id.im_image_url,uri.path)
        // CenterCrop runs before the 8f rounding, so the corners are rounded on the already
        // cropped bitmap filling the computed box.
        GlideLoader.with(itemView.findViewById<AppCompatImageView>(ViewIds.image))
            .load(uri)
            .transform(CenterCrop(), RoundTransformation(8f))
            .placeholder(R.drawable.feed_image_placeholder)
            .into(itemView.findViewById<AppCompatImageView>(ViewIds.image))
        // The progress bar is hidden only when a new load starts; a rebind with the same path
        // leaves it as it was.
        itemView.findViewById<MaterialProgressBar>(ViewIds.from_progress_bar).visibility = View.GONE
        }
        // The bound message is stored on the image view for use by the addOnClickListener and
        // addOnLongClickListener calls below.
        itemView.findViewById<AppCompatImageView>(ViewIds.image).setTag(
            R.id.image,
            data
        )
        addOnClickListener(itemView.findViewById<AppCompatImageView>(R.id.image))

        // With no user attached, the avatar, badge and nickname keep whatever an earlier binding
        // of this recycled view left there.
        data.user?.let { user ->
            GlideLoader.with(itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image))
                .load(user.avatarUrl)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image))
            user.role.bindRoleBadge(
                itemView.findViewById<AppCompatImageView>(ViewIds.from_image_badge),
                40,
                user.level,
                itemView.findViewById<AppCompatImageView>(ViewIds.levelIcon)
            )
            itemView.findViewById<EndImageTextView>(ViewIds.from_image_nickname).setContent(
                user.isVipVisible(),
                SpannableStringBuilder(user.nickname),
                dp2px(12f),
                data.identifier
            )
        }
        // A null coterieState leaves the read status visibility untouched. INVISIBLE rather than
        // GONE keeps its space in the layout.
        chatViewModel.coterieState.value?.let {
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && it.role != UserRole.member) {

                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).text =
                    itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.from_image_read_status).visibility =
                    View.INVISIBLE
            }
        }
        itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image)
            .setOnClickListener {
                // Opening a profile takes two async lookups. The first checks that the current
                // user is still in the team; only then is the sender fetched. A null member from
                // either step does nothing, and only leaving the team shows a toast.
                TeamSessionManager.fetchSelfMemberAsync(
                    data.sessionId,
                    object : ConversationChangeListener {
                        override fun onConversationChanged(member: TeamMemberInfo?) {
                            member?.let {
                                if (it.isInTeam) {
                                    TeamSessionManager.fetchMemberAsync(
                                        data.sessionId,
                                        data.userId,
                                        object : ConversationChangeListener {
                                            override fun onConversationChanged(member: TeamMemberInfo?) {
                                                member?.let {
                                                    (itemView.context as ImChatActivity).openUserProfile(
                                                        it.userId
                                                    )
                                                }
                                            }
                                        }
                                    )
                                } else {
                                    ToastUtils.showToast(itemView.context,
                                        MyApp.instance.getContextString(R.string.im_not_in_team)
                                    )
                                }
                            }
                        }
                    }
                )
            }

        //群聊，长按用户图片
        if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
            itemView.findViewById<AppCompatImageView>(ViewIds.from_image_head_image)
                .setOnLongClickListener {
                    // Returning true consumes the long press, so the avatar's click listener does
                    // not also fire; findUser is passed the message identifier and sender id.
                    userViewModel.findUser(data.identifier, data.userId)
                    true
                }
        }

        // One-to-one chats hide the sender nickname, and every other session type shows it.
        if (data.sessionType == NimTeamExt.TeamType.C2C.get()) {
            itemView.findViewById<EndImageTextView>(ViewIds.from_image_nickname).visibility =View.GONE
        }else{
            itemView.findViewById<EndImageTextView>(ViewIds.from_image_nickname).visibility =View.VISIBLE
        }

        addOnLongClickListener(itemView.findViewById<AppCompatImageView>(R.id.image))

    }
}

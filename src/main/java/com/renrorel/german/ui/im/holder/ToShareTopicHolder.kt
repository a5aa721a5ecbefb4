/*
 * Binds a chat row whose body is a shared card: a VIP card, a vote, a live stream, a course, a
 * goods item, a topic or check-in note, or a public group chat, together with the sender's avatar,
 * role badge, send status and group read count. The view models come from the hosting activity, so
 * the row's context has to be an AppCompatActivity. bindData has two modes: a payload bind that
 * only refreshes the read count, and a full bind. The full bind resets and fills each card section
 * in a fixed order, and a later section overwrites header visibility set by an earlier one.
 * Listeners are attached again on every full bind because rows are recycled.
 */
package com.renrorel.german.ui.im.holder

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.getFileIconRes
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.visible
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.IMAttachmentType
import com.renrorel.german.im.presentation.model.IMNewAttachmentType
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.model.TopicType
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.ImChatViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.ImPopupWindow
import com.bumptech.glide.Glide as GlideApp
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

import kotlinx.android.synthetic.main.item_im_to_share_topic.view.*
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundTransformation

/**
 * Holds one shared-card row; the MoreViewHolder base supplies itemView, containerView and the
 * long-click registration used below.
 */
class ToShareTopicHolder(containerView: View) :
    MoreViewHolder<ViewCustomMessage>(containerView) {
    /**
     * Injected under the key "identifier" and used only as the key for the cached coterie whose
     * theme colour tints the card background.
     */
    @MoreInject("identifier")
    private var spaceId = ""
    /**
     * Every row in the same screen shares this context, and the view model lookups below cast it
     * to AppCompatActivity.
     */
    private val context: Context = containerView.context
    /**
     * Fetched eagerly and scoped to the activity, so each holder on the screen receives the same
     * ImChatViewModel instance; the cast throws if the context is not an AppCompatActivity.
     */
    private val chatViewModel =
        ViewModelProviders.of(context as AppCompatActivity).get(ImChatViewModel::class.java)
    /**
     * Lazy, so the popup window is only built the first time it is accessed.
     */
    private val pop by lazy { ImPopupWindow(containerView) }
    /**
     * Activity-scoped and lazy; it is first touched by the avatar long-press handler in group
     * sessions.
     */
    private val userViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(UserViewModel::class.java)
    }

    /**
     * Lazy and reachable only through peekCoterieViewModel, which therefore creates it on first
     * call.
     */
    private val coterieViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(CoterieViewModel::class.java)
    }

    /**
     * Builds the checkbox background once per holder rather than on each bind.
     */
    init {
        // StateListDrawable picks the first entry whose states match. The checked entry must
        // therefore be added before the empty state set, because the empty set matches every
        // state.
        val stl = StateListDrawable()
        stl.addState(
            intArrayOf(android.R.attr.state_checked),
            getSvgDrawable(context, R.drawable.ic_svg_photo_source_check)
        )
        stl.addState(
            intArrayOf(),
            getSvgDrawable(context, R.drawable.svg_im_2_topic_unenable_unchecked)
        )

        // The same view is looked up three times; setting the background first makes the drawable
        // above apply from the first bind.
        itemView.findViewById<AppCompatCheckBox>(R.id.to_topic_checkbox).background = stl
        // Disabled so that taps on the box itself do not toggle it, and it starts unchecked;
        // checked state can still be set from code.
        itemView.findViewById<AppCompatCheckBox>(R.id.to_topic_checkbox).isEnabled = false
        itemView.findViewById<AppCompatCheckBox>(R.id.to_topic_checkbox).isChecked = false
    }

    /**
     * Draws the row from one ViewCustomMessage. A non-empty payload list takes the short path and
     * returns early; otherwise the whole row is rebuilt top to bottom.
     */
    override fun bindData(data: ViewCustomMessage, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                when (it) {
                    is Int -> {
                        if (data.success == NimMessage.Status.SendSucc) {
                            if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                                // Stored back on the message so that a later full bind shows the
                                // same number. For example, a payload of 3 sets readcount to 3 and
                                // formats im_read_stat with 3.
                                data.readcount = it

                                itemView.message_read_status.text =
                                    itemView.context.getString(R.string.im_read_stat, it)
                                itemView.message_read_status.visibility = View.VISIBLE


                            }
                        }
                    }

                }
            }

            // Returns early so a payload update does not reload images or reattach listeners.
            return
        }

        // Reaching the theme colour needs the coterie, its space and theme_color all to be
        // non-null; if any is missing, the background filter is left as it was.
        SingleCoterieCache.instance.getCoterie(spaceId)?.space?.theme_color?.let {
            // mutate() is called before the filter is set so that the tint does not reach other
            // views that share the same drawable constant state.
            itemView.shareContent.background.mutate().colorFilter =
                PorterDuffColorFilter(
                    it.punchColor(),
                PorterDuff.Mode.SRC_IN
            )
        }



        // One flag drives both the click area and the checkbox, so they are always shown or hidden
        // together.
        itemView.to_topic_click.visible = data.checkBoxVisible
        itemView.to_topic_checkbox.visible = data.checkBoxVisible


        // The read count shows only for a successfully sent group message. Every other case uses
        // INVISIBLE rather than GONE, which keeps the label's space in the layout.
        when {
            data.success == NimMessage.Status.SendSucc -> {
                if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
                    itemView.message_read_status.text =
                        itemView.context.getString(R.string.im_read_stat, data.readcount)
                    itemView.message_read_status.visibility = View.VISIBLE

                } else {
                    itemView.message_read_status.visibility = View.INVISIBLE
                }
            }

            else -> {
                itemView.message_read_status.visibility = View.INVISIBLE
            }
        }
        // The tag is replaced on each bind, so the container always carries the message currently
        // shown in this recycled row.
        itemView.shareContainer.tag = data
        addOnLongClickListener(itemView.shareContainer)

        // A new listener is built for each bind, capturing this holder and the current message.
        itemView.shareContainer.setOnClickListener(
            SharedMessageClickListener(
                this,
                data
            )
        )

        "ToShareTopicHolder".logErrorDefaultTag()
        // When the message has no user, the avatar and badge keep whatever a previous bind drew.
        data.user?.let { user ->
            //总之头像 或身份标识 都在这里处理
            GlideApp.with(itemView.to_topic_head_image)
                .load(user.avatar)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(itemView.to_topic_head_image)
            val utRole = user.role
            // Passes the badge view, the fixed 40, the user's level and the level icon view to the
            // role extension, which draws the badge.
            utRole.bindRoleBadge(itemView.to_topic_badge, 40, user.level, itemView.levelIcon)
        }

        // An avatar tap makes two async lookups. It first checks that the current user is still in
        // the session's team, and only then fetches the sender's member info to open the profile.
        itemView.to_topic_head_image.setOnClickListener {
            TeamSessionManager.fetchSelfMemberAsync(
                data.sessionId,
                object : ConversationChangeListener {
                    override fun onConversationChanged(c: TeamMemberInfo?) {
                        c?.let {
                            // A null member result from either lookup does nothing; a non-null
                            // self result that is not in the team shows a toast instead.
                            if (c.inTeam) {
                                TeamSessionManager.fetchMemberAsync(data.sessionId, data.userId, object : ConversationChangeListener {
                                    override fun onConversationChanged(c: TeamMemberInfo?) {
                                        // The cast requires that the row lives inside
                                        // ImChatActivity; a different host would throw here.
                                        c?.let {
                                            (itemView.context as ImChatActivity).openUserProfile(c.userId)
                                        }
                                    }

                                })

                            } else {
                                ToastUtils.show(
                                    itemView.context,
                                    MyApp.instance.string(R.string.im_not_in_team)
                                )
                            }
                        }
                    }

                }
            )

        }
        //状态
        if (data.success == NimMessage.Status.SendSucc) {
            // Sent: neither the error icon nor the spinner is shown. A status other than the three
            // handled here leaves both views as they were.
            itemView.message_error.visibility = View.GONE
            itemView.message_progress_bar.visibility = View.GONE
        } else if (data.success == NimMessage.Status.Sending) {
            itemView.message_error.visibility = View.GONE
            itemView.message_progress_bar.visibility = View.VISIBLE
        } else if (data.success == NimMessage.Status.SendFail) {
            // The error icon is set only in the failed case, so it is the only state in which the
            // resend listener below can be reached by a tap.
            itemView.message_error.setImageDrawable(
                MyApp.instance.getSvgDrawable(
                    R.drawable.svg_im_send_error
                )
            )
            itemView.message_error.visibility = View.VISIBLE
            itemView.message_progress_bar.visibility = View.GONE
        }

        //重发
        itemView.message_error.setOnClickListener(ResendClickListener(this, data))


        // The avatar long-press is registered only for group sessions.
        if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
            itemView.to_topic_head_image.setOnLongClickListener {

                // With no cached conversation for the session the press is still consumed but no
                // lookup happens; otherwise the sender is looked up by the conversation identifier
                // and the user id.
                val conversation = TeamSessionManager.getConversation(data.sessionId)
                conversation?.let {
                    userViewModel.findUser(conversation.identifier, data.userId)
                }
                // Returning true consumes the long-press so that the avatar's click handler does
                // not fire as well.
                true
            }
        }


        "data.vipCard = ${data.vipCard}".logErrorDefaultTag()


        // A VIP card fills the header only when it carries a circle. The header uses the circle's
        // avatar and name, labels it as a VIP item, and hides the space line and the attachment
        // area.
        data.vipCard?.let {
            it.circle?.let {
                itemView.shareHeader.visible = true
                itemView.shareUserIcon.visible = true
                GlideApp.with(itemView.shareUserIcon)
                    .load(it.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleTransformation())
                    .into(itemView.shareUserIcon)
                itemView.shareUser.text = it.name
                itemView.shareUserEnd.text = string(R.string.vip)
                itemView.shareTopic.text = string(R.string.member_enjoy_rights)
                itemView.shareSpaceInfo.text =
                    String.format(MyApp.instance.string(R.string.s_from_space), it.name)
                // The "from space" text is formatted and then hidden at once, so only the text is
                // kept.
                itemView.shareSpaceInfo.visible = false
                itemView.shareAttLayout.visible = false

            }
        }


        // Reset on each bind so that a recycled row does not keep showing an earlier vote.
        itemView.voteView?.visible = false
        // A vote hides the header and the attachments and shows the vote view. The topic line is
        // kept only when the vote message is non-empty.
        data.vote?.let { vote ->
            "data.vote? = $vote".logErrorDefaultTag()
            itemView.shareHeader.visible = false
            itemView.shareUserIcon.visible = false
            itemView.shareSpaceInfo.visible = false
            itemView.shareAttLayout.visible = false
            itemView.shareTopic.setTextColor(
                MyApp.instance.color(R.color.colorContentText)
            )
            itemView.shareTopic.visible = !vote.message.isNullOrEmpty()
            itemView.shareTopic.text = vote.message
            itemView.voteView.visible = true
            itemView.voteView.setData(vote)
        }


        // Reset first, because both the live branch and the course branch below reuse this image
        // frame.
        itemView.flLiveImage?.visible = false
        // A live share uses the sender as the header, with their avatar and nickname, and shows
        // the live cover cropped with a 1dp corner radius.
        data.live?.let { live ->
            "data.live? = $live".logErrorDefaultTag()
            itemView.flLiveImage.visible = true
            itemView.shareHeader.visible = true
            itemView.shareUserIcon.visible = true
            data.user?.let {
                GlideApp.with(itemView.shareUserIcon)
                    .load(it.avatar)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleTransformation())
                    .into(itemView.shareUserIcon)
                itemView.shareUser.text = it.nickname
            }

            GlideApp.with(itemView.ivLiveImage)
                .load(live.cover)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(
                    CenterCrop(),
                    RoundTransformation(dp2pxFloat(1f))
                )
                .into(itemView.ivLiveImage)
            itemView.shareSpaceInfo.visible = false
            itemView.shareAttLayout.visible = false
            itemView.shareTopic.setTextColor(
                MyApp.instance.color(R.color.colorContentText)
            )
            itemView.shareTopic.text = live.title
            itemView.shareUserEnd.text = string(R.string.sLiveShare)

        }

        // 课程逻辑
        data.course?.let { course ->
            "data.course? = $course".logErrorDefaultTag()
            // A course share takes the same path as a live share: the same image frame and the
            // same sLiveShare label. It differs only in using the course fields and the level-1
            // title text colour.
            itemView.flLiveImage.visible = true
            itemView.shareHeader.visible = true
            itemView.shareUserIcon.visible = true
            data.user?.let {
                GlideApp.with(itemView.shareUserIcon)
                    .load(it.avatar)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleTransformation())
                    .into(itemView.shareUserIcon)
                itemView.shareUser.text = it.nickname
            }

            GlideApp.with(itemView.ivLiveImage)
                .load(course.cover)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(
                    CenterCrop(),
                    RoundTransformation(dp2pxFloat(1f))
                )
                .into(itemView.ivLiveImage)
            itemView.shareSpaceInfo.visible = false
            itemView.shareAttLayout.visible = false
            itemView.shareTopic.setTextColor(
                MyApp.instance.color(R.color.colorTitleTextLevel1)
            )
            itemView.shareTopic.text = course.title
            itemView.shareUserEnd.text = string(R.string.sLiveShare)

        }

        // Goods, topic and header-end are reset here because only the goods branch below hides the
        // topic and header-end views.
        itemView.llGoods?.visible = false
        itemView.shareTopic?.visible = true
        itemView.shareUserEnd?.visible = true
        data.goods?.let { goods ->
            "data.live? = $goods".logErrorDefaultTag()
            // A goods card replaces the header with the goods block, which holds a picture, a
            // title and two price views.
            itemView.llGoods.visible = true
            itemView.shareHeader.visible = false
            itemView.shareUserIcon.visible = false

            GlideApp.with(itemView.ivGoodsImage)
                .load(goods.pictUrl)
                .placeholder(R.drawable.picloading)
                .transform(
                    CenterCrop(),
                    RoundTransformation(4f)
                )
                .into(itemView.ivGoodsImage)

            itemView.tvGoodsTitle.text = goods.goodsTitle
            itemView.actualPrice.setCouponShown(goods.isCoupon)
            // circleThemeColor must be a colour string without the leading '#'. For example,
            // "FF5722" becomes "#FF5722"; any value that parseColor rejects throws
            // IllegalArgumentException.
            itemView.actualPrice.setAccentColor(Color.parseColor("#${goods.circleThemeColor}"))
            // The reserve price shows only when it differs from the discount price. For example,
            // 59 against 79 shows both prices, while 79 against 79 shows only the actual price.
            itemView.reservePrice.visible = goods.discountPrice != goods.reservePrice
            itemView.reservePrice.setCouponHidden(goods.isCoupon)
            itemView.actualPrice.setPrice(goods.discountPrice)
            itemView.reservePrice.setPrice(goods.reservePrice)
            itemView.shareSpaceInfo.visible = false
            itemView.shareAttLayout.visible = false
            itemView.shareTopic.visible = false
            itemView.shareUserEnd.visible = false

        }

        // topic 逻辑
        data.sharedTopic?.let { sharedTopic ->
            itemView.shareHeader.visible = true
            // A topic share shows the topic creator, not the message sender, in the header.
            itemView.shareUserIcon.visible = true
            GlideApp.with(itemView.shareUserIcon)
                .load(sharedTopic.topic.creator.avatar_url)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(itemView.shareUserIcon)
            itemView.shareUser.text = sharedTopic.topic.creator.nickname


            // The label is chosen by topic_type; a type other than these two keeps whatever label
            // text the row already had.
            if (sharedTopic.topic.topic_type == TopicType.TOPIC.type) {
                itemView.shareUserEnd.text = MyApp.instance.string(R.string.sTopic)
            } else if (sharedTopic.topic.topic_type == TopicType.CHECK_IN_NOTE.type) {
                itemView.shareUserEnd.text = MyApp.instance.string(R.string.sCheck_in_note)
            }

            // The topic text colour is reset to the content colour only when the topic has text.
            // The attachment branches below switch to the assist colour when the topic line is
            // blank.
            sharedTopic.topic.text?.let {
                itemView.shareTopic.setTextColor(
                    MyApp.instance.color(R.color.colorContentText)
                )
                itemView.shareTopic.text = it
            }

            // isValid is null when there is no attachment, or when the legacy-type path finds no
            // usable image or file data. A null value hides the attachment area further down.
            val isValid = sharedTopic.topic.attachment?.let { attachment ->
                itemView.shareAttLayout.apply {
                    visibility = View.VISIBLE
                }
                when {
                    // A non-null new_type always produces a non-null value. The audio and video
                    // branches yield Unit and an unknown type yields true, so the legacy `?: run`
                    // fallback is skipped whenever new_type is set.
                    attachment.new_type != null -> {
                        when (attachment.new_type) {
                            IMNewAttachmentType.audio.name -> {
                                itemView.shareAtt.visibility = View.VISIBLE
                                itemView.shareFileType.visibility = View.GONE
                                itemView.shareAttFile.visibility = View.VISIBLE
                                if (itemView.shareTopic.text.isNullOrBlank()) {
                                    itemView.shareTopic.setTextColor(
                                        MyApp.instance.color(R.color.colorAssistText)
                                    )
                                }
                                itemView.shareAtt.background =
                                    MyApp.instance.getSvgDrawable(R.drawable.svg_notify_audio)
                                itemView.shareAttFile.background = MyApp.instance.getSvgDrawable(
                                    R.drawable.svg_audio_voice
                                )
                            }

                            IMNewAttachmentType.video.name -> {
                                itemView.shareAtt.visibility = View.VISIBLE
                                itemView.shareFileType.visibility = View.GONE
                                itemView.shareAttFile.visibility = View.VISIBLE
                                if (itemView.shareTopic.text.isNullOrBlank()) {
                                    itemView.shareTopic.setTextColor(
                                        MyApp.instance.color(R.color.colorAssistText)
                                    )
                                }
                                itemView.shareAttFile.background = MyApp.instance.getSvgDrawable(
                                    R.drawable.svg_notify_video
                                )
                                GlideApp.with(itemView.shareAtt)
                                    .load(attachment.video?.cover_url)
                                    .transform(
                                        CenterCrop(),
                                        RoundTransformation(3f)
                                    )
                                    .into(itemView.shareAtt)
                            }

                            else -> {
                                // An unknown new_type hides the attachment area and returns true,
                                // which also stops the legacy type check from running.
                                itemView.shareAttLayout.visibility = View.GONE
                                true
                            }
                        }
                    }

                    else -> null
                } ?: run {
                    // Without new_type, the legacy type decides the layout. An image branch with
                    // no image data yields null, and a file branch with no file data yields null;
                    // either one then hides the area.
                    when (attachment.type) {
                        IMAttachmentType.image -> {
                            itemView.shareAtt.visibility = View.VISIBLE
                            itemView.shareFileType.visibility = View.GONE
                            itemView.shareAttFile.visibility = View.GONE
                            if (itemView.shareTopic.text.isNullOrBlank()) {
                                itemView.shareTopic.setTextColor(
                                    MyApp.instance.color(R.color.colorAssistText)
                                )
                            }
                            attachment.image?.let {
                                GlideApp.with(itemView.shareAtt)
                                    .load(it.url)
                                    .transform(
                                        CenterCrop(),
                                        RoundTransformation(1f)
                                    )
                                    .into(itemView.shareAtt)
                            }
                        }

                        IMAttachmentType.file -> {
                            itemView.shareAtt.visibility = View.GONE
                            itemView.shareFileType.visibility = View.VISIBLE
                            itemView.shareAttFile.visibility = View.VISIBLE
                            if (itemView.shareTopic.text.isNullOrBlank()) {
                                itemView.shareTopic.setTextColor(
                                    MyApp.instance.color(R.color.colorAssistText)
                                )
                            }
                            attachment.file?.let {
                                // The icon is looked up from the file extension; -1 means no icon
                                // matched, and the background is then left unchanged.
                                val fileIcon = it.ext.getFileIconRes()
                                if (fileIcon != -1) {
                                    itemView.shareAttFile.background =
                                        getSvgDrawable(context, fileIcon)
                                }
                                // Returns the attachment so that the file branch counts as valid
                                // whenever file data exists, even if no icon was found.
                                attachment
                            }
                        }


                    }
                }
            }


            // For example, an attachment with no new_type, type file and no file data yields null
            // here, and the whole attachment area is hidden.
            if (isValid == null) {
                itemView.shareAttLayout.visibility = View.GONE
            }


            // Compares the chat's space name with the shared topic's circle name and formats the
            // "from space" line only when the two differ.
            if (data.spaceName != sharedTopic.circle.name) {
                itemView.shareSpaceInfo.visibility = View.VISIBLE
                itemView.shareSpaceInfo.text =
                    String.format(
                        MyApp.instance.string(R.string.s_from_space),
                        sharedTopic.circle.name
                    )
            } else {
                itemView.shareSpaceInfo.visibility = View.GONE
            }

        }


        "data.sharedChat = ${data.sharedPublicGroupChat}".logErrorDefaultTag()
        // Chat avatar, name and description are written only when a public group chat is present.
        data.sharedPublicGroupChat?.let {
            GlideApp.with(itemView.chatAvatar)
                .load(it.avatarUrl)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(itemView.chatAvatar)
            itemView.chatName.text = it.name
            itemView.chatDesc.text = it.desc
        }

        // Runs last in every full bind, so shareSpaceInfo always ends up GONE no matter what the
        // sections above set.
        itemView.shareSpaceInfo?.visibility = View.GONE
    }

    /**
     * Gives code outside the holder access to the row's context and to the lazily created,
     * activity-scoped CoterieViewModel.
     */
    companion object {
        /** The chat screen that shows the holder's row. */
        fun peekContext(holder: MoreViewHolder<*>): Context = holder.containerView.context

        /** The chat screen's CoterieViewModel, to enter a shared card's space. */
        fun peekCoterieViewModel(holder: ToShareTopicHolder): CoterieViewModel = holder.coterieViewModel
    }
}

/*
 * Binds one shared-content chat message into a recycled list row: a common sender area first, then
 * a card whose look depends on which shared payload the message carries. bindData runs in two
 * modes. An Int payload only refreshes the read-count label, while an empty payload list rebinds
 * the whole row. The full bind walks the payload sections in a fixed order (VIP card, vote, live,
 * course, goods, shared topic, public group chat), and several of them write to the same header,
 * title and attachment views, so a later section overwrites an earlier one. Because rows are
 * reused, sections reset the views they own before filling them, and taps on the sender avatar go
 * through two asynchronous team lookups before a profile opens.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R as ViewIds
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.getFileIconRes
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.IMAttachmentType
import com.renrorel.german.im.presentation.model.IMNewAttachmentType
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.ImChatViewModel
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.role as bindRoleBadge
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.EndImageTextView
import com.renrorel.german.widget.ImPopupWindow
import com.renrorel.german.widget.InterceptView
import com.renrorel.german.widget.RMBView
import com.bumptech.glide.Glide as GlideApp
import com.werb.glideman.AvatarTransformation
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreViewHolder

/**
 * Row holder for a shared-content message. The view it is created with must have an
 * AppCompatActivity as its context, because both view models are fetched from that activity.
 */
class ShareMessageViewHolder(containerView: View) : MoreViewHolder<ViewCustomMessage>(containerView) {

    private val context: Context = containerView.context

    /**
     * Scoped to the hosting activity, so it is the same instance the chat screen uses. Its
     * coterieState supplies the viewer's role, which decides whether read counts are shown. It is
     * created eagerly, so the activity cast runs when the holder is built.
     */
    private val chatViewModel = ViewModelProviders.of(context as AppCompatActivity).get(ImChatViewModel::class.java)

    private val pop by lazy { ImPopupWindow(containerView) }

    /**
     * Lazy, so the activity-scoped member view model is only looked up the first time a group
     * avatar is long-pressed.
     */
    private val userViewModel by lazy {
        ViewModelProvider(context as AppCompatActivity).get(
            UserViewModel::class.java
        )
    }

    init {
        // Two-state background for the selection box. The check icon is used when checked, and the
        // unchecked icon for every other state, because an empty state set matches anything and is
        // tried after the checked entry.
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_checked), getSvgDrawable(context, R.drawable.ic_svg_photo_source_check))
        drawable.addState(intArrayOf(), getSvgDrawable(context, R.drawable.svg_im_2_topic_unenable_unchecked))
        containerView.findViewById<AppCompatCheckBox>(ViewIds.id.from_topic_checkbox).background = drawable
        // Disabled, so the box does not react to its own touches and only displays its checked
        // state.
        containerView.findViewById<AppCompatCheckBox>(ViewIds.id.from_topic_checkbox).isEnabled = false
    }

    override fun bindData(data: ViewCustomMessage, payloads: List<Any>) {
        // A non-empty payload list is a partial update. Only the read count is refreshed, and the
        // rest of the row keeps its previous binding.
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                when (payload) {
                    is Int -> {
                        chatViewModel.coterieState.value?.let { state ->
                            if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && state.role != UserRole.member) {
                                // Stored on the message so that a later full bind of this row
                                // shows the same count instead of the older one.
                                data.readcount = payload
                                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.message_read_status).text =
                                    itemView.context.getString(R.string.im_read_stat, data.readcount)
                                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.message_read_status).visibility =
                                    View.VISIBLE
                            }
                        }
                    }

                }
            }
            // Returns before the full bind, so the avatar, card contents and listeners set earlier
            // stay as they are.
            return
        }
        // mutate gives this row its own drawable state, so the color filter does not reach other
        // views that share the same background resource. SRC_IN keeps the background's shape and
        // alpha but paints it in the card color.
        itemView.findViewById<FrameLayout>(ViewIds.id.shareContent).background.mutate().colorFilter = PorterDuffColorFilter(
            color(
                R.color.colorCardBgLevel2
            ), PorterDuff.Mode.SRC_IN
        )

        // The click overlay and the selection box share one visibility flag from the message, so
        // they appear and disappear together.
        itemView.findViewById<InterceptView>(ViewIds.id.from_topic_click)
            .setVisible(data.checkBoxVisible)
        itemView.findViewById<AppCompatCheckBox>(ViewIds.id.from_topic_checkbox)
            .setVisible(data.checkBoxVisible)

        // The bound message is kept in the container's tag, so code that only holds the view can
        // still read which message it shows.
        itemView.findViewById<RelativeLayout>(ViewIds.id.shareContainer).tag = data
        addOnClickListener(itemView.findViewById<RelativeLayout>(ViewIds.id.shareContainer))
        itemView.findViewById<RelativeLayout>(ViewIds.id.shareContainer)
            .setOnClickListener(MessageClickListener(this, data))

        // Avatar, role badge, level icon and nickname come from the message's user. When user is
        // null, this block is skipped and these views are not updated.
        data.user?.apply {
            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.from_topic_head_image))
                .load(avatarUrl)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(AvatarTransformation()).into(itemView.findViewById<AppCompatImageView>(ViewIds.id.from_topic_head_image))


            // The role extension fills both the badge and the level icon, using the user's level.
            this.role.bindRoleBadge(
                itemView.findViewById<AppCompatImageView>(ViewIds.id.from_topic_badge),
                40,
                this.level,
                itemView.findViewById<AppCompatImageView>(ViewIds.id.levelIcon)
            )

            // The nickname is drawn by the custom text view together with the VIP flag, the
            // message identifier and a 12dp size converted to pixels.
            itemView.findViewById<EndImageTextView>(ViewIds.id.from_topic_nickname).setContent(
                this.isVip,
                SpannableStringBuilder(this.nickname),
                dp2px(12f),
                data.identifier)
        }
        // Same role rule as the payload path. Here the label is hidden with INVISIBLE rather than
        // GONE, so it keeps its space in the layout whether or not it is shown.
        chatViewModel.coterieState.value?.let { state ->
            if (data.sessionType == NimTeamExt.TeamType.GROUP.get() && state.role != UserRole.member) {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.message_read_status).text =
                    itemView.context.getString(R.string.im_read_stat, data.readcount)
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.message_read_status).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.message_read_status).visibility =
                    View.INVISIBLE
            }
        }
        // Opening a profile takes two lookups: first the viewer's own membership in this session,
        // then the tapped sender's membership. The profile opens only when both return a member.
        itemView.findViewById<AppCompatImageView>(ViewIds.id.from_topic_head_image).setOnClickListener {
            TeamSessionManager.fetchSelfMemberAsync(data.sessionId, object :
                    ConversationChangeListener {
                    override fun onConversationChanged(conv: TeamMemberInfo?) {
                        // A null self-membership result ends here with no feedback. Otherwise
                        // inTeam decides between the second lookup and a toast.
                        conv?.let { selfInfo ->
                            if (selfInfo.inTeam) {
                                TeamSessionManager.fetchMemberAsync(
                                    data.sessionId,
                                    data.userId,
                                    object : ConversationChangeListener {
                                        override fun onConversationChanged(conv: TeamMemberInfo?) {
                                            // The cast requires the row to sit inside
                                            // ImChatActivity. The profile opened is for the userId
                                            // returned by the lookup, and a null member means
                                            // nothing opens.
                                            conv?.let {
                                                (itemView.context as ImChatActivity).openUserProfile(it.userId)
                                            }
                                        }
                                    }
                                )
                            } else {
                                // Shown when the viewer is not in the team, in which case the
                                // sender lookup is never started.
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
        // Long-press handling is wired only for group sessions.
        if (data.sessionType == NimTeamExt.TeamType.GROUP.get()) {
            itemView.findViewById<AppCompatImageView>(ViewIds.id.from_topic_head_image).setOnLongClickListener {
                // If the session has no conversation, the long press does nothing beyond being
                // consumed. Otherwise the user is searched by the conversation identifier and the
                // sender id.
                TeamSessionManager.getConversation(data.sessionId)?.let {
                    userViewModel.findUser(it.identifier, data.userId)
                }
                // Returning true consumes the long press, so the plain click that starts the
                // profile lookup does not also fire.
                true
            }
        }

        // A VIP card with a circle fills the header with the circle's avatar and name, the VIP
        // label and the member-rights line.
        if (data.vipCard?.circle != null) {
            val circle = data.vipCard?.circle!!
            itemView.findViewById<LinearLayout>(ViewIds.id.shareHeader).setVisible(true)
            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon).setVisible(true)
            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
                .load(circle.avatarUrl)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(AvatarTransformation()).into(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUser).text = circle.name
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUserEnd).text = string(R.string.vip)
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text = string(R.string.member_enjoy_rights)

            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).text = String.format(
                MyApp.instance.string(R.string.s_from_space),
                circle.name
            )
            // The space text is prepared, but for VIP cards both the space line and the attachment
            // area are hidden.
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).setVisible(false)
            itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).setVisible(false)
        }
        // Reset first so a recycled row that showed a vote does not keep it. The ?. call lets
        // layouts without a vote view pass.
        itemView.findViewById<IMVoteView>(ViewIds.id.voteView)?.setVisible(false)
        // A vote card hides the header, space line and attachment. It shows the vote's message as
        // the title only when the message is non-empty, and hands the vote itself to the vote
        // view.
        data.vote?.apply {
            "data.vote? = $this".logErrorDefaultTag()
            itemView.findViewById<LinearLayout>(ViewIds.id.shareHeader).setVisible(false)
            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon).setVisible(false)
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).setVisible(false) //不显示圈子信息
            itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).setVisible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(MyApp.instance.color(R.color.colorContentText))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).apply {
                setVisible(!message.isNullOrEmpty())
                text = message
            }
            itemView.findViewById<IMVoteView>(ViewIds.id.voteView).setVisible(true)
            itemView.findViewById<IMVoteView>(ViewIds.id.voteView).setData(this)

        }
        // The cover area is hidden up front and shown again only by the live or course sections
        // below.
        itemView.findViewById<FrameLayout>(ViewIds.id.flLiveImage)?.setVisible(false)
        // A live share shows its cover, the message sender's avatar and nickname in the header,
        // the live title in the content-text color and the live-share label.
        data.live?.apply {
            "data.live? = $this".logErrorDefaultTag()
            itemView.findViewById<FrameLayout>(ViewIds.id.flLiveImage).setVisible(true)
            itemView.findViewById<LinearLayout>(ViewIds.id.shareHeader).setVisible(true)
            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon).setVisible(true)
            data.user?.let {
                GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
                    .load(it.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(AvatarTransformation()).into(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUser).text = it.nickname
            }
            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.ivLiveImage))
                .load(this.cover)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CenterCrop(), RoundTransformation(dp2pxFloat(1f)))
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.id.ivLiveImage))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).setVisible(false)
            itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).setVisible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(MyApp.instance.color(R.color.colorContentText))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text = this.title
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUserEnd).text = string(R.string.sLiveShare)

        }
        // Course shares render like live shares, with the same cover, header and label. They
        // differ only in painting the title with the level-one title color.
        data.course?.apply {
            "data.course? = $this".logErrorDefaultTag()
            itemView.findViewById<FrameLayout>(ViewIds.id.flLiveImage).setVisible(true)
            itemView.findViewById<LinearLayout>(ViewIds.id.shareHeader).setVisible(true)
            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon).setVisible(true)
            data.user?.let {
                GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
                    .load(it.avatarUrl)
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(AvatarTransformation()).into(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUser).text = it.nickname
            }
            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.ivLiveImage))
                .load(this.cover)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CenterCrop(), RoundTransformation(dp2pxFloat(1f)))
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.id.ivLiveImage))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).setVisible(false)
            itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).setVisible(false)
            itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(MyApp.instance.color(R.color.colorTitleTextLevel1))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text = this.title
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUserEnd).text = string(R.string.sLiveShare)

        }

        // The goods area starts hidden and is shown only by the goods section.
        itemView.findViewById<LinearLayout>(ViewIds.id.llGoods)?.setVisible(false)

        // Title and header label are made visible again because the goods section hides them, and
        // a recycled row may still carry that hidden state.
        itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic)?.setVisible(true)
        itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUserEnd)?.setVisible(true)

        // A goods card replaces the header and title with its own image, title and price views.
        data.goods?.apply {
            "data.live? = $this".logErrorDefaultTag()
            itemView.findViewById<LinearLayout>(ViewIds.id.llGoods).setVisible(true)
            itemView.findViewById<LinearLayout>(ViewIds.id.shareHeader).setVisible(false)
            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon).setVisible(false)
            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.ivGoodsImage))
                .load(this.pictUrl)
                .placeholder(R.drawable.picloading)
                .transform(CenterCrop(), RoundTransformation(4f))
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.id.ivGoodsImage))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.tvGoodsTitle).text = this.goodsTitle
            itemView.findViewById<RMBView>(ViewIds.id.actualPrice).setCouponShown(this.isCoupon)
            // circleThemeColor is expected as hex digits without the leading #, so FF5500 becomes
            // #FF5500. Color.parseColor throws IllegalArgumentException when the result is not a
            // valid color string.
            itemView.findViewById<RMBView>(ViewIds.id.actualPrice).setAccentColor(Color.parseColor("#" + this.circleThemeColor))
            // The reserve price is shown only when it differs from the discounted price. For
            // example, 19.9 against 29.9 shows both prices, while equal prices show only the
            // actual one.
            itemView.findViewById<RMBView>(ViewIds.id.reservePrice).setVisible(this.discountPrice != this.reservePrice)
            // The coupon flag goes to both price views: it is shown on the actual price and hidden
            // on the reserve price.
            itemView.findViewById<RMBView>(ViewIds.id.reservePrice).setCouponHidden(this.isCoupon)
            itemView.findViewById<RMBView>(ViewIds.id.actualPrice).setPrice(this.discountPrice)
            itemView.findViewById<RMBView>(ViewIds.id.reservePrice).setPrice(this.reservePrice)
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).setVisible(false)
            itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).setVisible(false)
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).setVisible(false)
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUserEnd).setVisible(false)
        }
        // A shared topic fills the header from the topic's creator, labels the kind of topic,
        // copies its text, previews its attachment and sets the space line from the topic's
        // circle.
        data.sharedTopic?.let {

            itemView.findViewById<LinearLayout>(ViewIds.id.shareHeader).setVisible(true)
            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon).setVisible(true)
            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
                .load(it.topic.creator.avatar_url)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(AvatarTransformation()).into(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareUserIcon))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.shareUser).text = it.topic.creator.nickname
            // TOPIC and CHECK_IN_NOTE each set their own label. ACTIVITY and any other type leave
            // the label with whatever text it already had.
            when (it.topic.topic_type) {
                TopicType.TOPIC.type -> {
                    itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = MyApp.instance.string(R.string.sTopic)
                }

                TopicType.CHECK_IN_NOTE.type -> {
                    itemView.findViewById<AppCompatTextView>(R.id.shareUserEnd).text = MyApp.instance.string(R.string.sCheck_in_note)
                }

                TopicType.ACTIVITY.type -> {
                }
            }
            // Line breaks are removed so the title stays on one line: "a", a newline, then "b"
            // becomes "ab". A null text leaves the title as it was.
            it.topic.text?.let { replace ->
                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(MyApp.instance.color(R.color.colorContentText))
                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text = replace.replace("\n", "")
            }

            // The ?: run branch below runs only when the topic has no attachment. The let block
            // returns the non-null result of apply, so it never yields null itself.
            it.topic.attachment?.let { attach ->
                attach.apply {
                    // The area is shown first; each branch then picks which of its three child
                    // views appear, and the branch for other new_type values hides the area again.
                    itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).visibility = View.VISIBLE
                    // When present, new_type decides the preview; otherwise the legacy type is
                    // used.
                    if (new_type != null) {
                        // Audio shows two fixed icons and hides the file-type view.
                        if (new_type == IMNewAttachmentType.audio.name) {
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt).visibility = View.VISIBLE
                            itemView.findViewById<View>(ViewIds.id.shareFileType).visibility = View.GONE
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAttFile).visibility = View.VISIBLE

                            // When the topic had no text, the title is tinted with the assist
                            // color. This check relies on the title text set just above.
                            if (itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).setTextColor(
                                    color(R.color.colorAssistText)
                                )
                            }
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt).background =
                                MyApp.instance.getSvgDrawable(R.drawable.svg_notify_audio)
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAttFile).background =
                                MyApp.instance.getSvgDrawable(R.drawable.svg_audio_voice)
                        } else if (new_type == IMNewAttachmentType.video.name) {
                            // Video shows the cover in the main preview with a video icon beside
                            // it. A missing video passes an empty string as the load model.
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt).visibility = View.VISIBLE
                            itemView.findViewById<View>(ViewIds.id.shareFileType).visibility = View.GONE
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAttFile).visibility = View.VISIBLE

                            if (itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).setTextColor(
                                    MyApp.instance.color(
                                        R.color.colorAssistText
                                    )
                                )
                            }
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAttFile).background =
                                MyApp.instance.getSvgDrawable(
                                    R.drawable.svg_notify_video
                                )

                            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt))
                                .load(video?.cover_url ?: "")
                                .transform(CenterCrop(), RoundTransformation(3f))
                                .into(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt))
                        } else {
                            // Any other new_type hides the whole attachment area.
                            itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).visibility = View.GONE
                        }
                    } else {
                        // Attachments without new_type fall back to the legacy type
                        if (type == IMAttachmentType.image) {
                            // Image shows only the picture and hides both icon views. A null image
                            // leaves the preview unloaded.
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt).visibility = View.VISIBLE
                            itemView.findViewById<View>(ViewIds.id.shareFileType).visibility = View.GONE
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAttFile).visibility = View.GONE
                            if (itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(MyApp.instance.color(R.color.colorAssistText))
                            }
                            image?.let { img ->
                                GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt))
                                    .load(img.url)
                                    .transform(CenterCrop(), RoundTransformation(1f))
                                    .into(itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt))
                            }
                        } else if (type == IMAttachmentType.file) {
                            // A file shows the file-type view and an icon chosen from the
                            // extension instead of a preview image.
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAtt).visibility = View.GONE
                            itemView.findViewById<View>(ViewIds.id.shareFileType).visibility = View.VISIBLE
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.shareAttFile).visibility = View.VISIBLE
                            if (itemView.findViewById<AppCompatTextView>(ViewIds.id.shareTopic).text.isNullOrBlank()) {
                                itemView.findViewById<AppCompatTextView>(R.id.shareTopic).setTextColor(MyApp.instance.color(R.color.colorAssistText))
                            }
                            file?.apply {
                                val icoRes = ext.getFileIconRes()
                                // -1 marks an extension with no icon. In that case the icon view
                                // keeps its previous background.
                                if (icoRes != -1) {
                                    itemView.findViewById<AppCompatImageView>(R.id.shareAttFile).background = context.getSvgDrawable(icoRes)
                                }
                            }
                        }
                    }
                }
            } ?: kotlin.run {
                // Without an attachment, the preview area is hidden.
                itemView.findViewById<FrameLayout>(ViewIds.id.shareAttLayout).visibility = View.GONE
            }
            // The space text names the topic's circle only when that name differs from the current
            // chat's space name.
            if (data.spaceName != it.circle.name) {
                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).text =
                    String.format(
                        MyApp.instance.string(R.string.s_from_space),
                        it.circle.name
                    )
            } else {
                itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo).visibility = View.GONE
            }
        }
        // A shared public group chat fills its own avatar, name and description views, which no
        // other section touches.
        data.sharedPublicGroupChat?.let {
            GlideApp.with(itemView.findViewById<AppCompatImageView>(ViewIds.id.chatAvatar))
                .load(it.avatarUrl)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(AvatarTransformation()).into(itemView.findViewById<AppCompatImageView>(ViewIds.id.chatAvatar))
            itemView.findViewById<AppCompatTextView>(ViewIds.id.chatName).text = it.name
            itemView.findViewById<AppCompatTextView>(ViewIds.id.chatDesc).text = it.desc
        }
        itemView.findViewById<AppCompatTextView>(ViewIds.id.shareSpaceInfo)?.visibility = View.GONE

    }
}

/*
 * Binds one Topic from a feed list into a card and wires its actions. bindData reads the cached
 * coterie detail for the topic's space and picks which sections show for the topic type. It then
 * fills the author, body, attachments, links, vote, goods, audio, likes, comments and tips. Calls
 * with non-empty payloads refresh only the audio state, remark audio or a changed Topic they
 * carry. Navigation goes through openTopic and openFileOrTopic, which use the cached space when
 * present and otherwise load it through CoterieViewModel. The PunchShareAction members build the
 * share dialog and request share info, reading the topic and identifier that bindData stores.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.AreaDetailStore as AreaCache
import com.renrorel.german.MyApp
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.SingleCoterieCache as CoterieCache
import com.renrorel.german.extension.findActivity
import com.renrorel.german.extension.color as colorOf
import com.renrorel.german.extension.color as colorRes
import com.renrorel.german.extension.dp2px as dip
import com.renrorel.german.extension.dp2pxFloat as dipOf
import com.renrorel.german.extension.svgDrawable as drawableRes
import com.renrorel.german.extension.truncate as limitLength
import com.renrorel.german.extension.dp2pxFloat as pxOf
import com.renrorel.german.extension.createGradientDrawable as roundRectDrawable
import com.renrorel.german.extension.levelIcon as setLevelIcon
import com.renrorel.german.extension.setVipNickName as setVipName
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.string as stringOf
import com.renrorel.german.extension.string as stringRes
import com.renrorel.german.extension.TimeFormatUtils.formatTimeAgoFromDouble as toFeedTime
import com.renrorel.german.im.presentation.model.IMAttachment
import com.renrorel.german.im.presentation.model.IMAttachmentAudio
import com.renrorel.german.im.presentation.model.IMAttachmentFile
import com.renrorel.german.im.presentation.model.IMAttachmentImage
import com.renrorel.german.im.presentation.model.IMAttachmentType
import com.renrorel.german.im.presentation.model.IMAttachmentVideo
import com.renrorel.german.im.presentation.model.IMNewAttachmentType
import com.renrorel.german.im.presentation.model.IMTopic
import com.renrorel.german.im.presentation.model.IMTopicCoterie
import com.renrorel.german.im.presentation.model.IMTopicCreator
import com.renrorel.german.im.presentation.model.SharedTopic
import com.renrorel.german.im.presentation.model.VoteMessage
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.model.AttachmentFile
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.PhotoPreViewBean
import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.repository.BehaviorShareHelper.recordShare as postShareEvent
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.share.ShareDialog as ShareBuilder
import com.renrorel.german.share.ShareViewModel
import com.renrorel.german.share.punchUIData as punchTopicShare
import com.renrorel.german.share.topicUIData as topicShare
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.common.plainExcerpt as getSimpleExcerpt
import com.renrorel.german.ui.editor.HtmlVideoView
import com.renrorel.german.extension.formatBadgeCount as formatCount
import com.renrorel.german.ui.home.config.vo.findRankingColor as tipRankingColor
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.FilePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.german.ui.home.coterie.feed.LongPicturePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.german.widget.card.OnLabelClickListener
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.widget.card.PunchShareAction
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.me.MyFavoriteActivity
import com.renrorel.german.ui.me.MyTopicsActivity
import com.renrorel.german.widget.card.FeedHelper
import com.renrorel.german.utils.isRapidClick as isFastClick
import com.renrorel.german.utils.logDebug as logD
import com.renrorel.german.utils.onClick
import com.renrorel.german.utils.role as showBadge
import com.renrorel.german.utils.showJoinSpaceWarnning as showJoinTip
import com.renrorel.german.utils.redirectToLoginIfNeeded as showLoginIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.AttachmentRecyclerView
import com.renrorel.german.widget.BlackRecyclerView
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.CommentGroupView
import com.renrorel.german.widget.ContentSerializable
import com.renrorel.german.widget.CopyPopupWindow
import com.renrorel.german.widget.EllipsizingTextView2
import com.renrorel.german.widget.FeedNeedUpdateView
import com.renrorel.german.widget.LinkCardView
import com.renrorel.german.widget.ScrollText
import com.renrorel.german.widget.TextExtraSpaceContainer2
import com.renrorel.german.widget.VoteView
import com.renrorel.german.widget.audio.AudioPlayView
import com.bumptech.glide.Glide as GlideApp
import com.renrorel.german.widget.goods.GoodsView
import com.renrorel.german.widget.goods.SmallGoodsView
import com.renrorel.german.widget.loading.LikeAnimView
import com.renrorel.german.widget.punch.PunchCheckView
import com.renrorel.german.widget.punch.PunchCommentView
import com.renrorel.german.widget.share.ShareToXActivity
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.werb.glideman.CircleTransformation

/**
 * Every view is looked up from containerView by id at the point of use, not cached in fields, so
 * the lookups always hit the views of the currently bound row layout.
 */
@LayoutID(R.layout.layout_view_coterie_feed)
class CoterieFeedViewHolder(containerView: View) : MoreViewHolder<Topic>(containerView), PunchShareAction {
    /**
     * Assigned in bindData only after the collapsed-card check, so a holder whose first bind was a
     * hidden pinned card has no topic yet. createShare, setShareListener, setLikeState and the
     * lambdas that read it then throw UninitializedPropertyAccessException.
     */
    internal lateinit var topic: Topic

    /**
     * Injected under the key "in_coterie" and false by default. It decides whether feedBottom
     * shows for favorites and whether tips are hidden on the my-topics screen.
     */
    @field:MoreInject("in_coterie")
    private var inCoterie = false

    /**
     * Re-read from CoterieCache on every bindData call. It is null when the cache has no entry for
     * the identifier, and then every "blocked == true" and "expired == true" check below reads as
     * false.
     */
    internal var coterieDetail: CoterieDetailResponse? = null
    /**
     * Overwritten with the topic's image list on each full bind of a topic, check-in note or vote.
     */
    private var imageUrls: List<String>? = null

    /**
     * Many handlers cast this to Activity, AppCompatActivity or AppBaseActivity, and the view
     * models are scoped to it, so the holder must live inside such an activity or those casts
     * throw ClassCastException.
     */
    private val context: Context = containerView.context

    /**
     * Starts from the injected "identifier" value and is replaced in bindData by the topic's space
     * identifier when the topic has a space. A topic without a space keeps the value from the
     * previous bind or injection. It keys CoterieCache, the share calls and the join tip.
     */
    @field:MoreInject("identifier")
    var identifier = ""
        private set

    /**
     * Built on the first long press of the content text and reused for later long presses on this
     * holder.
     */
    private val pop by lazy {
        CopyPopupWindow(context)
    }
    /**
     * ViewModelProvider with the activity as owner returns the activity-scoped instance, so every
     * holder in the same activity shares one PunchViewModel.
     */
    private val punchViewModel by lazy {
        ViewModelProvider(
            context as AppCompatActivity
        ).get(PunchViewModel::class.java)
    }
    /**
     * Activity-scoped like the punch model; showCommentDialog uses it to fetch a single comment
     * before opening the detail screen.
     */
    private val commentViewModel by lazy {
        ViewModelProvider(
            context as AppCompatActivity
        ).get(CommentViewModel::class.java)
    }

    /**
     * Runs once per created holder, not per bind, so the margins and card background set here hold
     * for the holder's whole life across recycled rows.
     */
    init {
        logD("mTopicsRecyclerPool", "====onCreateHolder========")
        // With nested scrolling off, the attachment list does not take part in nested scroll
        // dispatch while it sits inside the outer feed list.
        containerView.findViewById<AttachmentRecyclerView>(R.id.attachments).isNestedScrollingEnabled = false
        // Not focusable in touch mode, so a tap does not give it focus.
        containerView.findViewById<AttachmentRecyclerView>(R.id.attachments).isFocusableInTouchMode = false
        containerView.findViewById<AttachmentRecyclerView>(R.id.attachments).requestFocus()
        // The cast assumes the container's parent gives it margin-capable layout params.
        val params =
            containerView.findViewById<LinearLayout>(R.id.container).layoutParams as ViewGroup.MarginLayoutParams
        // Outside the daily subject and punch calendar screens, the punch tag row is hidden and
        // the card is pulled up by 8dp with a negative top margin. Inside those two screens the
        // top margin is 0 and the bottom margin is -8dp. The dp values are turned into pixels
        // through the application instance.
        if (context !is DailySubjectActivity && context !is PunchCalendarActivity) {
            containerView.findViewById<LinearLayout>(R.id.punchTagLayout).setVisible(false)
            params.topMargin = -MyApp.instance.dip(8f)
        } else {
            params.topMargin = 0
            params.bottomMargin = -MyApp.instance.dip(8f)
        }
        // Rounded card background with an 8dp corner radius in the level-1 card color, applied
        // once per holder.
        containerView.findViewById<View>(R.id.cardBg).background =
            context.roundRectDrawable(pxOf(8f), colorOf(R.color.colorCardBgLevel1))
    }

    /**
     * Activity-scoped; openFileOrTopic uses it to load coterie detail when none is cached.
     */
    private val coterieViewModel by lazy {
        ViewModelProvider(
            context as AppCompatActivity
        ).get(CoterieViewModel::class.java)
    }

    /**
     * Text share callback from the share dialog. It records a share event with the value 6 for
     * this topic, then checks the cached detail. A non-member gets the join tip, and a member with
     * a space shares the topic to IM, passing the content string through. With no cache entry,
     * only the event is recorded.
     */
    private val onTextSend: (String) -> Unit = { content ->
        postShareEvent(identifier, 6, topic)
        CoterieCache.get(identifier)?.let { detail ->
            if (detail.me == null) context.showJoinTip(identifier)
            else detail.space?.let { shareTopicToIm(it, content) }
        }
    }
    /**
     * Prefers the cached space identifier and falls back to the topic's own space. When both are
     * missing the callback does nothing.
     */
    private val onLongPicturePreview: () -> Unit = {
        coterieDetail?.space?.let {
            LongPicturePreviewActivity.launch(context as AppBaseActivity, it.identifier, topic)
        } ?: topic.space?.let {
            LongPicturePreviewActivity.launch(context as AppBaseActivity, it.identifier, topic)
        }
    }

    /**
     * Resets the shared sections to a baseline on every full bind: punch comments, both punch
     * views and the highlight banner and line are hidden, and the action row is shown. It then
     * switches sections by type. Topic and vote show the topic and share rows. Check-in notes also
     * show the punch count. Activity shows only the activity row. Any other type hides everything,
     * including the action row.
     */
    private fun setPunchLayoutVisibility(type: String, showMark: Boolean) {
        containerView.findViewById<View>(R.id.punchComment).setVisible(false)
        containerView.findViewById<PunchCheckView>(R.id.floatPunchLayout).setVisible(false)
        containerView.findViewById<LinearLayout>(R.id.actionLayout).setVisible(true)
        containerView.findViewById<PunchCheckView>(R.id.punchLayout).setVisible(false)
        containerView.findViewById<RelativeLayout>(R.id.highLightLayout).setVisible(false)
        containerView.findViewById<View>(R.id.highLightLine).setVisible(false)

        // Vote cards use the same layout as plain topics here; the vote body itself is bound later
        // in bindData.
        if (type == TopicType.TOPIC.type || type == TopicType.VOTE.type) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.punch_count).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.default_punch_layout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.topicLayout).setVisible(true)
            containerView.findViewById<LinearLayout>(R.id.activityLayout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.shareActionLayout).setVisible(true)
        } else if (type == TopicType.CHECK_IN_NOTE.type) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.punch_count).setVisible(true)
            containerView.findViewById<LinearLayout>(R.id.topicLayout).setVisible(true)
            containerView.findViewById<LinearLayout>(R.id.activityLayout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.shareActionLayout).setVisible(true)
        } else if (type == TopicType.ACTIVITY.type) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.punch_count).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.default_punch_layout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.topicLayout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.activityLayout).setVisible(true)
            containerView.findViewById<LinearLayout>(R.id.shareActionLayout).setVisible(false)
        } else {
            containerView.findViewById<LinearLayout>(R.id.default_punch_layout).setVisible(false)
            containerView.findViewById<EmojiAppCompatTextView>(R.id.punch_count).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.topicLayout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.actionLayout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.activityLayout).setVisible(false)
            containerView.findViewById<LinearLayout>(R.id.shareActionLayout).setVisible(false)
        }
    }

    /**
     * Two paths share this method. With an empty payload list it rebinds the whole card: layout by
     * type, author, body, media, counts, labels and click handlers. With payloads it applies only
     * what they carry. A Topic payload returns early, while audio or remark payloads fall through
     * to the listener wiring at the end.
     */
    override fun bindData(data: Topic, payloads: List<Any>) {
        logD(
            "mTopicsRecyclerPool",
            "====bindData========"
        )
        // Only a topic with a space changes identifier, so the cache lookup below uses the
        // previous identifier when the space is null.
        data.space?.let {
            identifier = it.identifier
        }
        // The cached detail is read on every bind, so membership, expiry, blocking and theme color
        // follow the cache at bind time, not at click time.
        coterieDetail = CoterieCache.get(identifier)
        val role: UserRole? = if (coterieDetail?.isOpenArea == true) {
            val detail = AreaCache.get(data.partition_id.orEmpty())
            detail?.me?.role
                ?: coterieDetail?.me?.role
        } else {
            coterieDetail?.me?.role
        }
        // The holder's own layout params are resized in place; the card is collapsed by setting
        // them to zero, not by hiding the view.
        val cardLayoutParams = containerView.layoutParams


        // On the home, coterie preview and area feed screens, a topic that is pinned (notice or
        // partition_notice) and also isWholeLabel becomes a 0x0 row, and nothing else is bound.
        // For example, a pinned whole-label topic in AreaFeedActivity takes no space. Its holder
        // keeps the previous topic field and listeners.
        if (((containerView.context is NewHomeActivity) || (containerView.context is NewCoteriePreviewActivity) || (containerView.context is AreaFeedActivity)) && (data.partition_notice || data.notice) && data.isWholeLabel) {
            cardLayoutParams.width = 0
            cardLayoutParams.height = 0
            return
        }

        // Restores full width and wrap height, because a recycled holder may have been collapsed
        // by the check above.
        cardLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        cardLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        containerView.setVisible(true)

        // Set before the payload branch so setLikeState and bindRemarks, which read this field,
        // see the topic being bound.
        this.topic = data
        // Non-empty payloads only refresh the parts they carry.
        if (payloads.isNotEmpty()) {
            // An audio payload pushes its state event, if any, to the player, and then refreshes
            // it either way.
            payloads.filterIsInstance<AttachmentAudio>().forEach {
                (it.stateEvent)?.let { event -> containerView.findViewById<AudioPlayView>(R.id.audioPlayView).updateState(event) }
                containerView.findViewById<AudioPlayView>(R.id.audioPlayView).refresh()
            }
            // RemarkModel.position indexes the children that bindRemarks added to punchComment. It
            // must match the remark order used there, or getChildAt returns null or another view
            // and the cast fails.
            payloads.filterIsInstance<RemarkModel>().forEach {
                val punchCommentView = containerView.findViewById<LinearLayout>(R.id.punchComment)
                    .getChildAt(it.position) as PunchCommentView
                (it.audio)?.let { audioAtt ->
                    (audioAtt.stateEvent)?.let { event ->
                        punchCommentView.updateState(event)
                    }
                }
                punchCommentView.refresh()
            }
            // Only the first Topic payload is applied: the return inside this inline forEach
            // leaves bindData itself. The click listeners below are then not rebound, and the ones
            // from the last full bind stay in place.
            payloads.filterIsInstance<Topic>().forEach {
                // The more button's tag is refreshed so a later more-menu click reads the updated
                // topic, not the one from the full bind.
                containerView.findViewById<FrameLayout>(R.id.moreTopic).tag = it
                setHighlight(it)
                bindRemarks(it)
                bindLabels(it)
                setLikeState(it.liked, it.likes_count, it.isAnimator)
                setCommentCount(it)
                setShareCount(it)
                setTipInfo(it)
                // Visibility depends on the payload topic's recent comments and data.showComment,
                // while the list handed to the view comes from data. The space identifier is used
                // when identifier is still empty, and an empty string when both are missing.
                if (it.latest_comments.isNotEmpty() && data.showComment) {
                    containerView.findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                        View.VISIBLE
                    containerView.findViewById<CommentGroupView>(R.id.commentLayout).bindComments(
                        if (identifier.isEmpty()) data.space?.identifier ?: "" else identifier,
                        data.latest_comments,
                        replySelf = { reply -> replyComment(reply) },
                        imagePreview = { image -> openImage(image) })
                } else {
                    containerView.findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                        View.GONE
                }
                return
            }
        } else {
            // When showAreaManagerIcon is set, the author's role on the Topic object itself
            // becomes partition_admin, so the badge below shows that role and the change stays on
            // the model for later binds.
            data.author?.role = (if (data.showAreaManagerIcon) UserRole.partition_admin else data.author?.role)
            // The visibility reset must come first, because the type branches below switch single
            // sections back on or off on top of that baseline.
            setPunchLayoutVisibility(data.type, data.showMarkPopHint)

            // The nickname limit is 12 characters, or 11 when the topic is pinned (see
            // setAuthorName).
            setAuthorName(data, 12)

            // For check-in notes, the default punch block shows only when the note has no visible
            // text and no attachments, parsed link or video link. The punch count formats the
            // author's check_in_days into the user_punch_count string.
            if (data.type == TopicType.CHECK_IN_NOTE.type) {
                containerView.findViewById<LinearLayout>(R.id.default_punch_layout).setVisible(
                    data.excerpt.isNullOrBlank() && data.attachments == null && data.parsed_link == null && data.video_parsed_link == null
                )
                containerView.findViewById<EmojiAppCompatTextView>(R.id.punch_count).text =
                    String.format(
                        MyApp.instance.stringRes(
                            R.string.user_punch_count
                        ), data.author?.check_in_days
                    )
                // Remarks and the highlight banner apply only to check-in notes; setHighlight
                // itself checks the type again, because the payload path calls it for any type.
                bindRemarks(data)
                setHighlight(data)
            }
            // Activity cards show who ended the activity. With an operator member they show the
            // operator's avatar, role badge at size 22, and nickname cut to 14 characters, plus
            // the finish marker. Without one they show the "punch has end" text in the assist
            // color.
            if (data.type == TopicType.ACTIVITY.type) {
                val operatorMember = data.operator_member
                if (operatorMember != null) {
                    containerView.findViewById<RelativeLayout>(R.id.endAvatarLayout)
                        .setVisible(true)
                    // A null role hides the badge, so a recycled holder does not keep the badge
                    // from an earlier row.
                    operatorMember.role?.let {
                        it.showBadge(
                            containerView.findViewById<AppCompatImageView>(
                                R.id.end_punch_avatar_Badge
                            ), 22
                        )
                    } ?: containerView.findViewById<AppCompatImageView>(R.id.end_punch_avatar_Badge).setVisible(false)
                    // The image size suffix is computed from the R.id.avatar view and appended to
                    // the avatar URL; the circle transform and default-head placeholder match the
                    // other avatars on the card.
                    GlideApp.with(containerView.findViewById<AppCompatImageView>(R.id.end_punch_avatar)).load(operatorMember.avatar.url + FeedHelper.imageSizeSuffix(containerView.findViewById<AppCompatImageView>(R.id.avatar))).transform(
                        CircleTransformation()
                    ).placeholder(
                        R.drawable.svg_select_user_head_img_default_img
                    ).into(containerView.findViewById<AppCompatImageView>(R.id.end_punch_avatar))
                    // The color follows the topic author's VIP flag: the accent color for VIP, the
                    // content color otherwise.
                    containerView.findViewById<AppCompatTextView>(R.id.desc).setTextColor(
                        if (data.author?.is_vip == true) colorOf(
                            R.color.colorAccent
                        ) else colorOf(
                            R.color.colorContentText
                        )
                    )
                    containerView.findViewById<AppCompatTextView>(R.id.desc).text =
                        operatorMember.nickname.limitLength(14)

                    containerView.findViewById<AppCompatTextView>(R.id.finishPunch).setVisible(true)
                } else {
                    containerView.findViewById<AppCompatTextView>(R.id.finishPunch)
                        .setVisible(false)
                    containerView.findViewById<RelativeLayout>(R.id.endAvatarLayout)
                        .setVisible(
                            false
                        )
                    containerView.findViewById<AppCompatTextView>(R.id.desc).text =
                        MyApp.instance.stringRes(
                            R.string.punch_has_end
                        )
                    containerView.findViewById<AppCompatTextView>(R.id.desc).setTextColor(
                        MyApp.instance.colorRes(
                            R.color.colorAssistText
                        )
                    )
                }
                // Title, optional description (hidden when null or blank) and participant count
                // come from data.activity; a null activity leaves the title empty.
                containerView.findViewById<AppCompatTextView>(R.id.punch_title).text =
                    data.activity?.title
                containerView.findViewById<AppCompatTextView>(R.id.punch_desc)
                    .setVisible(!data.activity?.desc.isNullOrBlank())
                containerView.findViewById<AppCompatTextView>(R.id.punch_desc).text =
                    data.activity?.desc
                containerView.findViewById<AppCompatTextView>(R.id.punch_user_count).text =
                    String.format(
                        MyApp.instance.stringRes(
                            R.string.punch_activity_count
                        ), data.activity?.check_ins_count
                    )
            }

            // Set for every type, before the type check, so activity cards also update the level
            // icon.
            containerView.findViewById<AppCompatImageView>(R.id.levelIcon).setLevelIcon(
                data.author
            )
            // Only topic, check-in note and vote types bind the author header and body below;
            // activity and other types keep whatever these views last showed, hidden by
            // setPunchLayoutVisibility.
            if (data.type == TopicType.TOPIC.type || data.type == TopicType.CHECK_IN_NOTE.type || data.type == TopicType.VOTE.type) {
                // Both tags are read back when the avatar is clicked. The preview avatar handler
                // casts tag_profile_user_icon to UserInfo, and the partition tag prefers the
                // AreaCache entry for partition_id over the topic's own partition.
                containerView.findViewById<AppCompatImageView>(R.id.avatar).setTag(
                    R.id.tag_profile_user_icon,
                    data.author
                )
                containerView.findViewById<AppCompatImageView>(R.id.avatar).setTag(
                    R.id.tag_profile_user_partition,
                    AreaCache.get(data.partition_id.orEmpty())?.partition ?: data.partition
                )
                GlideApp.with(containerView.findViewById<AppCompatImageView>(R.id.avatar)).load(
                    data.author?.avatar?.url + FeedHelper.imageSizeSuffix(containerView.findViewById<AppCompatImageView>(R.id.avatar))
                ).transform(
                    CircleTransformation()
                ).placeholder(
                    R.drawable.svg_select_user_head_img_default_img
                ).into(containerView.findViewById<AppCompatImageView>(R.id.avatar))
                // The badge size is 34 here, against 22 for the smaller operator and highlight
                // avatars; a null role hides it.
                data.author?.role?.let {
                    it.showBadge(
                        containerView.findViewById<AppCompatImageView>(R.id.badge), 34
                    )
                } ?: containerView.findViewById<AppCompatImageView>(R.id.badge).setVisible(false)
                // created_ts is formatted into a relative "time ago" string.
                containerView.findViewById<EmojiAppCompatTextView>(R.id.time).text =
                    toFeedTime(data.created_ts)

                // The title row is hidden for a null or empty title, so untitled topics start
                // directly with the excerpt.
                containerView.findViewById<AppCompatTextView>(R.id.topicTitle)
                    .setVisible(!data.title.isNullOrEmpty())
                containerView.findViewById<AppCompatTextView>(R.id.topicTitle).text =
                    data.title
                // The excerpt is built with the current identifier, so it must run after
                // identifier has been updated at the top of bindData.
                val contentBuilder = data.getExcerptStringBuilder(identifier)
                // With no excerpt, the content block is removed and the attachments move up to a
                // 4dp top margin; with text, the margin is 8dp.
                if (TextUtils.isEmpty(contentBuilder)) {
                    containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility =
                        View.GONE
                    (containerView.findViewById<AttachmentRecyclerView>(R.id.attachments).layoutParams as LinearLayout.LayoutParams).topMargin =
                        context.dip(4f)
                } else {
                    containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).visibility =
                        View.VISIBLE
                    (containerView.findViewById<AttachmentRecyclerView>(R.id.attachments).layoutParams as LinearLayout.LayoutParams).topMargin =
                        context.dip(8f)
                    // The ellipsis end text takes the space's theme color when cached; a null is
                    // passed through otherwise.
                    containerView.findViewById<EllipsizingTextView2>(R.id.content).setEndTextColor(
                        coterieDetail?.space?.theme_color
                    )
                    containerView.findViewById<EllipsizingTextView2>(R.id.content).text =
                        contentBuilder
                    // Long press opens the copy popup on the excerpt unless the cached space is
                    // blocked. Both branches return true, so the long press is consumed and the
                    // content click does not also fire.
                    containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).setOnLongClickListener {
                        if (coterieDetail?.space?.blocked == true) {
                            context.showToast(
                                context.stringRes(R.string.try_after_unblocked)
                            )
                            return@setOnLongClickListener true
                        }
                        pop.show(
                            containerView.findViewById<EllipsizingTextView2>(R.id.content),
                            identifier,
                            contentBuilder
                        )
                        true
                    }
                }
                imageUrls = data.imagesList

                // Before the attachments are handed over, each video is marked with the holder's
                // layoutPosition at bind time and flagged as in-feed. The list is mutated in place
                // through also.
                containerView.findViewById<AttachmentRecyclerView>(R.id.attachments).setAttachments(
                    identifier,
                    data.attachmentsList.also {
                        it.filterIsInstance<AttachmentVideo>().forEach { video ->
                            video.feedPosition = layoutPosition
                            video.inFeed = true
                        }
                    },
                    topic
                )
                // A parsed link shows the link card, hides the HTML video view, and uses the space
                // theme color or the accent color. The video link check below runs after it and
                // hides the card again, so when both links exist only the video shows.
                data.parsed_link?.let { parsedLink ->
                    containerView.findViewById<LinkCardView>(R.id.linkCard).setVisible(true)
                    containerView.findViewById<HtmlVideoView>(R.id.htmlVideoView)
                        .setVisible(false)
                    containerView.findViewById<LinkCardView>(R.id.linkCard).bindLink(
                        identifier,
                        parsedLink,
                        coterieDetail?.space?.theme_color?.color()
                            ?: context.colorRes(
                                R.color.colorAccent
                            ),
                        topic.favorite
                    )
                } ?: run {
                    containerView.findViewById<LinkCardView>(R.id.linkCard).setVisible(false)
                }
                // When there is no video link, only the video view is hidden, and the link card
                // keeps what the block above decided.
                data.video_parsed_link?.let { videoLink ->
                    containerView.findViewById<LinkCardView>(R.id.linkCard).setVisible(false)
                    containerView.findViewById<HtmlVideoView>(R.id.htmlVideoView).setVisible(true)
                    containerView.findViewById<HtmlVideoView>(R.id.htmlVideoView).bindVideo(
                        this@CoterieFeedViewHolder.identifier,
                        videoLink,
                        data
                    )
                } ?: run {
                    containerView.findViewById<HtmlVideoView>(R.id.htmlVideoView).setVisible(false)
                }
                // The VoteView receives a TopicVote wrapping the topic and identifier; it is
                // hidden when the topic has no vote.
                if (data.vote != null) {
                    containerView.findViewById<VoteView>(R.id.voteView).setVisible(true)
                    containerView.findViewById<VoteView>(R.id.voteView)
                        .setData(TopicVote(data, this@CoterieFeedViewHolder.identifier))
                } else {
                    containerView.findViewById<VoteView>(R.id.voteView).setVisible(false)
                }

                // Goods pick between two views. An empty list hides both. A count below 2 with
                // goods as the only attachment uses the large view for the first item, with a buy
                // button. Otherwise the small view shows the first item and the count. For
                // example, count 3 gives the small view, and count 1 alongside images also gives
                // the small view.
                data.goods?.let { goodsList ->
                    if (goodsList.goods.isNullOrEmpty()) {
                        containerView.findViewById<SmallGoodsView>(R.id.smallGoods).setVisible(
                            false
                        )
                        containerView.findViewById<GoodsView>(R.id.bigGoods).setVisible(
                            false
                        )
                    } else {
                        // goods[0] is safe here because the list was checked as non-empty above;
                        // count comes from the response and can differ from the list size.
                        if (goodsList.count < 2 && data.onlyGoodsAttachment()) {
                            containerView.findViewById<SmallGoodsView>(R.id.smallGoods).setVisible(
                                false
                            )
                            containerView.findViewById<GoodsView>(R.id.bigGoods).bindGoods(
                                goodsList.goods[0]
                            )
                            containerView.findViewById<GoodsView>(R.id.bigGoods).setVisible(
                                true
                            )
                            containerView.findViewById<GoodsView>(R.id.bigGoods).findViewById<AppCompatTextView>(
                                R.id.buy
                            ).setOnClickListener(GoodsBuyClickListener(goodsList, this, data))
                        } else {
                            containerView.findViewById<GoodsView>(R.id.bigGoods).setVisible(
                                false
                            )
                            containerView.findViewById<SmallGoodsView>(R.id.smallGoods).setVisible(
                                true
                            )
                            containerView.findViewById<SmallGoodsView>(R.id.smallGoods).bindGoods(
                                goodsList.goods[0], goodsList.count
                            )
                        }
                        // The small view is clickable only when count is exactly 1, for example
                        // one item shown next to other attachments; with a larger count it is not
                        // clickable.
                        if (goodsList.count == 1) {
                            containerView.findViewById<SmallGoodsView>(R.id.smallGoods).isClickable =
                                true
                            containerView.findViewById<SmallGoodsView>(R.id.smallGoods)
                                .setOnClickListener(SmallGoodsClickListener(goodsList, this, data))
                        } else containerView.findViewById<SmallGoodsView>(R.id.smallGoods).isClickable =
                            false
                        // The large view's listener is set whenever goods exist, even when the
                        // small view is the one shown.
                        containerView.findViewById<GoodsView>(R.id.bigGoods)
                            .setOnClickListener(BigGoodsClickListener(goodsList, this, data))
                    }
                } ?: run {
                    containerView.findViewById<SmallGoodsView>(R.id.smallGoods).setVisible(
                        false
                    )
                    containerView.findViewById<GoodsView>(R.id.bigGoods).setVisible(
                        false
                    )
                }
                // Shown when the topic needs a newer app version to display fully.
                containerView.findViewById<FeedNeedUpdateView>(R.id.needUpdate).setVisible(
                    data.needUpdateApp
                )

                // Before handing over the audio map, each entry is stamped with the topic id, a
                // float type (NOTE for check-in notes, DETAIL otherwise), the cached or topic
                // space and the author's avatar URL. A null attachments object passes null.
                containerView.findViewById<AudioPlayView>(R.id.audioPlayView).setAudios(
                    data.attachments?.audios?.also {
                        it.entries.iterator().forEach { att ->
                            att.value.topicId = data.id
                            att.value.floatType = if (data.type == TopicType.CHECK_IN_NOTE.type) AttachmentAudio.FloatAudioType.NOTE else AttachmentAudio.FloatAudioType.DETAIL
                            att.value.coterie = coterieDetail?.space ?: data.space
                            att.value.avatarUrl = data.author?.avatar?.url
                        }
                    }
                )
            }

            // Favorite cards use 15dp top and 8dp bottom padding. They show the space footer only
            // outside a coterie and make the more button invisible, which keeps its space. The
            // footer opens the space through openFileOrTopic with no topic, unless it is blocked.
            if (data.favorite) {
                containerView.findViewById<LinearLayout>(R.id.container).setPadding(
                    context.dip(0f),
                    context.dip(15f),
                    context.dip(0f),
                    context.dip(8f)
                )
                containerView.findViewById<LinearLayout>(R.id.feedBottom)
                    .setVisible(!inCoterie)
                containerView.findViewById<FrameLayout>(R.id.moreTopic).visibility =
                    View.INVISIBLE
                containerView.findViewById<EmojiAppCompatTextView>(R.id.spaceName).text =
                    data.space?.name
                containerView.findViewById<LinearLayout>(R.id.toSpace).setOnClickListener {
                    if (coterieDetail?.space?.blocked == true) {
                        context.showToast(
                            context.stringRes(R.string.try_after_unblocked)
                        )
                        return@setOnClickListener
                    }
                    data.space?.identifier?.let { it1 -> openFileOrTopic(it1, null, null) }
                }
            } else {
                // Preview and normal cards get the same padding, footer and more button. They
                // differ in comments: preview binds them with false and no reply or image
                // callbacks, while normal cards pass replyComment and openImage.
                if (data.preview) {
                    containerView.findViewById<LinearLayout>(R.id.container).setPadding(
                        context.dip(0f),
                        context.dip(15f),
                        context.dip(0f),
                        context.dip(15f)
                    )
                    containerView.findViewById<LinearLayout>(R.id.feedBottom).visibility = View.GONE
                    containerView.findViewById<FrameLayout>(R.id.moreTopic).visibility =
                        View.VISIBLE
                    if (data.latest_comments.isNotEmpty() && data.showComment) {
                        containerView.findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                            View.VISIBLE
                        containerView.findViewById<CommentGroupView>(R.id.commentLayout)
                            .bindComments(
                                if (identifier.isEmpty()) data.space?.identifier ?: "" else identifier,
                                data.latest_comments,
                                false
                            )
                    } else containerView.findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                        View.GONE
                } else {
                    containerView.findViewById<LinearLayout>(R.id.container).setPadding(
                        context.dip(0f),
                        context.dip(15f),
                        context.dip(0f),
                        context.dip(15f)
                    )
                    containerView.findViewById<LinearLayout>(R.id.feedBottom).visibility = View.GONE
                    containerView.findViewById<FrameLayout>(R.id.moreTopic).visibility =
                        View.VISIBLE
                    if (data.latest_comments.isNotEmpty() && data.showComment) {
                        containerView.findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                            View.VISIBLE
                        containerView.findViewById<CommentGroupView>(R.id.commentLayout)
                            .bindComments(
                                if (identifier.isEmpty()) data.space?.identifier ?: "" else identifier,
                                data.latest_comments, replySelf = { reply -> replyComment(reply) },
                                imagePreview = { image -> openImage(image) })
                    } else containerView.findViewById<CommentGroupView>(R.id.commentLayout).visibility =
                        View.GONE
                }
            }
            // Counts and tips run for every full bind after the type-specific part; setLikeState
            // also clears the topic's isAnimator flag.
            setLikeState(data.liked, data.likes_count, data.isAnimator)
            setCommentCount(data)
            setShareCount(data)
            setTipInfo(data)
            // The share icon starts as enabled. The space, cached or from the topic, then picks
            // the enabled or disabled icon from topic_share; the label color is the assist color
            // either way.
            containerView.findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                context.drawableRes(
                    R.drawable.svg_share_topic
                )
            (coterieDetail?.space ?: topic.space)?.let { coterie ->
                if (coterie.topic_share) {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.mTvShare)
                        .setTextColor(context.colorRes(R.color.colorAssistText))
                    containerView.findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                        context.drawableRes(
                            R.drawable.svg_share_topic
                        )
                } else {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.mTvShare)
                        .setTextColor(context.colorRes(R.color.colorAssistText))
                    containerView.findViewById<AppCompatImageView>(R.id.mTopicShareLogo).background =
                        context.drawableRes(R.drawable.svg_share_topic_disable)
                }

            }

            // Labels are rebuilt last, after coterieDetail and identifier are current, because
            // their click handler reads both.
            bindLabels(data)
        }
        // A card tap on an activity always opens the topic, even in a blocked space. Other types
        // show the unblock toast when the cached space is blocked and open the topic otherwise.
        containerView.setOnClickListener {
            if (data.type == TopicType.ACTIVITY.type) {
                openTopic(data)
                return@setOnClickListener
            }
            if (coterieDetail?.space?.blocked == true) {
                context.showToast(
                    context.stringRes(
                        R.string.try_after_unblocked
                    )
                )
            } else {
                openTopic(data)
            }

        }
        // Share uses the cached space first, then the topic's. A blocked space shows the toast,
        // and with no space at all the tap does nothing.
        containerView.findViewById<LinearLayout>(R.id.shareActionLayout).setOnClickListener {
            (coterieDetail?.space ?: topic.space)?.let { coterie ->
                if (coterie.blocked) {
                    context.showToast(context.stringRes(R.string.try_after_unblocked))
                    return@setOnClickListener
                }
                onShareActionClick(coterie.identifier)
            }
        }
        // A tap on the comments area opens the topic unless the cached space is blocked.
        containerView.findViewById<CommentGroupView>(R.id.commentLayout).setOnClickListener {
            if (coterieDetail?.space?.blocked == true) {
                context.showToast(
                    context.stringRes(R.string.try_after_unblocked)
                )
            } else {
                openTopic(data)
            }
        }
        // A content tap opens the topic without a blocked check; the preview branch below may
        // replace this handler.
        containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout)
            .setOnClickListener {
                openTopic(data)
            }
        // The like area opens the likers list only when cached detail exists. Expired membership
        // shows the renew toast, and a blocked space (cached, else the topic's) shows the unblock
        // toast. Without cached detail the tap does nothing.
        containerView.findViewById<LinearLayout>(R.id.likeLayout).setOnClickListener {
            coterieDetail?.let { detail ->
                if (detail.me?.expired == true) {
                    context.showToast(context.stringRes(R.string.try_after_renew_pay))
                    return@setOnClickListener
                }
                var coterie = detail.space
                if (coterie == null) coterie = topic.space
                coterie?.let {
                    if (it.blocked) {
                        context.showToast(context.stringRes(R.string.try_after_unblocked))
                        return@let
                    }
                    LikePeopleActivity.start(context as Activity, data, it.identifier)
                }
            }
        }
        // A tap on empty space in the attachment grid opens the topic unless the cached or topic
        // space is blocked.
        containerView.findViewById<AttachmentRecyclerView>(R.id.attachments)
            .setBlankListener(object : BlackRecyclerView.BlankListener {
                override fun onBlankClick() {
                    var coterie = coterieDetail?.space
                    if (coterie == null) coterie = topic.space
                    if (coterie?.blocked == true) {
                        context.showToast(context.stringRes(R.string.try_after_unblocked))
                        return
                    }
                    openTopic(data)
                }
            })
        // All four punch entries get their listeners on every bind, whatever the type; the preview
        // branch replaces them with the join tip.
        containerView.findViewById<LinearLayout>(R.id.punch_calendar_layout)
            .setOnClickListener(PunchCalendarClickListener(this, data))
        containerView.findViewById<LinearLayout>(R.id.punch_setting_layout)
            .setOnClickListener(PunchSettingClickListener(this, data))
        containerView.findViewById<LinearLayout>(R.id.punch_topic_layout)
            .setOnClickListener(PunchTopicClickListener(this, data))
        containerView.findViewById<LinearLayout>(R.id.punch_rank_layout)
            .setOnClickListener(PunchRankClickListener(this, data))
        // Preview cards replace the handlers set above with the join tip, so a non-member sees the
        // same prompt on likes, comments, tips and punch entries.
        if (data.preview) {
            containerView.findViewById<LinearLayout>(R.id.likeLayout).setOnClickListener {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<LinearLayout>(R.id.likeImageLayout).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<EmojiAppCompatTextView>(R.id.comment).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<CommentGroupView>(R.id.commentLayout).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<LinearLayout>(R.id.commentActionLayout).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<LinearLayout>(R.id.tipActionLayout).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<LinearLayout>(R.id.punch_topic_layout).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<LinearLayout>(R.id.punch_setting_layout).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<LinearLayout>(R.id.punch_calendar_layout).onClick {
                context.showJoinTip(
                    identifier
                )
            }
            containerView.findViewById<LinearLayout>(R.id.punch_rank_layout).onClick {
                context.showJoinTip(
                    identifier
                )
            }

            // Any preview type other than "all" also blocks the card, content and blank-area taps
            // with the join tip. With "all", those open normally and the avatar opens the profile.
            if (data.previewType != "all") {
                containerView.setOnClickListener {
                    context.showJoinTip(
                        identifier
                    )
                }
                containerView.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout)
                    .setOnClickListener {
                        context.showJoinTip(
                            identifier
                        )
                    }
                containerView.findViewById<AttachmentRecyclerView>(R.id.attachments)
                    .setBlankListener(object : BlackRecyclerView.BlankListener {
                        override fun onBlankClick() {
                            context.showJoinTip(
                                identifier
                            )
                        }
                    })
            } else {
                containerView.findViewById<AppCompatImageView>(R.id.avatar).setOnClickListener {
                    if (coterieDetail?.me?.expired == true) {
                        context.showToast(
                            context.stringRes(R.string.try_after_renew_pay)
                        )
                    } else {
                        // The tag was set during the full bind for topic, check-in and vote types;
                        // for other types the cast to UserInfo fails.
                        val info = it.getTag(R.id.tag_profile_user_icon) as UserInfo
                        ProfileActivity.launch(
                            context as Activity,
                            identifier,
                            info
                        )
                    }
                }
            }
            // The more button goes through the holder's addOnClickListener, and its tag carries
            // the topic for that handler.
            addOnClickListener(containerView.findViewById<FrameLayout>(R.id.moreTopic))
            containerView.findViewById<FrameLayout>(R.id.moreTopic).tag = data
        }

        // Preview and favorite cards stop here, so the like, comment, tip and avatar registrations
        // below apply only to normal cards.
        if (data.preview || data.favorite) return
        addOnClickListener(containerView.findViewById<FrameLayout>(R.id.moreTopic))
        containerView.findViewById<FrameLayout>(R.id.moreTopic).tag = data
        coterieDetail?.space?.identifier
        // A blocked topic space also stops here, leaving those buttons with whatever handlers a
        // previous bind gave them.
        data.space?.let {
            if (it.blocked) return
        }
        // Expired members get the renew toast on like, comment, tip and avatar. Active members get
        // the topic as tag, and the buttons go through addOnClickListener. Tipping one's own topic
        // shows a toast instead.
        coterieDetail?.me?.run {
            if (expired) {
                containerView.findViewById<LinearLayout>(R.id.likeImageLayout).onClick {
                    context.showToast(
                        context.stringRes(
                            R.string.try_after_renew_pay
                        )
                    )
                }
                containerView.findViewById<LinearLayout>(R.id.commentActionLayout).onClick {
                    context.showToast(
                        context.stringRes(
                            R.string.try_after_renew_pay
                        )
                    )
                }
                containerView.findViewById<LinearLayout>(R.id.tipActionLayout)
                    .setOnClickListener {
                        context.showToast(
                            context.stringRes(
                                R.string.try_after_renew_pay
                            )
                        )
                    }
                containerView.findViewById<AppCompatImageView>(R.id.avatar)
                    .setOnClickListener {
                        context.showToast(
                            context.stringRes(
                                R.string.try_after_renew_pay
                            )
                        )
                    }
            } else {
                containerView.findViewById<LinearLayout>(R.id.likeImageLayout).tag = data
                containerView.findViewById<LinearLayout>(R.id.commentActionLayout).tag = data
                containerView.findViewById<LinearLayout>(R.id.tipActionLayout).tag = data
                addOnClickListener(containerView.findViewById<LinearLayout>(R.id.likeImageLayout))
                addOnClickListener(containerView.findViewById<AppCompatImageView>(R.id.avatar))
                addOnClickListener(containerView.findViewById<LinearLayout>(R.id.commentActionLayout))
                // The tip is registered only when the member id differs from the author id; the
                // same ids mean a self-tip, which is answered with a toast.
                if (coterieDetail?.me?.id != topic.author?.id)
                    addOnClickListener(containerView.findViewById<LinearLayout>(R.id.tipActionLayout))
                else containerView.findViewById<LinearLayout>(R.id.tipActionLayout)
                    .setOnClickListener {
                        context.showToast(
                            context.stringRes(R.string.tuo_ta_support_myself)
                        )
                    }

            }
        } ?: run {
            containerView.findViewById<LinearLayout>(R.id.likeImageLayout).tag = data
            containerView.findViewById<LinearLayout>(R.id.commentActionLayout).tag = data
            containerView.findViewById<LinearLayout>(R.id.tipActionLayout).tag = data
            addOnClickListener(containerView.findViewById<LinearLayout>(R.id.likeImageLayout))
            addOnClickListener(containerView.findViewById<AppCompatImageView>(R.id.avatar))
            addOnClickListener(containerView.findViewById<LinearLayout>(R.id.commentActionLayout))
            // With no membership, the left side is null, so the tip is registered unless the
            // author id is also null; in that case the shared self-tip listener is used.
            if (coterieDetail?.me?.id != topic.author?.id)
                addOnClickListener(containerView.findViewById<LinearLayout>(R.id.tipActionLayout))
            else containerView.findViewById<LinearLayout>(R.id.tipActionLayout)
                .setOnClickListener(SelfTipClickListener.INSTANCE)
        }
    }

    /**
     * A count of 0 shows the "comment" label and any other value a formatted badge count, so the
     * text never shows a literal zero.
     */
    private fun setCommentCount(it: Topic) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.comment)
            .also { text ->
                if (it.comments_count == 0) {
                    text.text = context.stringRes(R.string.comment)
                } else {
                    text.text = formatCount(it.comments_count)
                }
            }
    }

    /**
     * Same rule as comments: 0 shows the "share" label, otherwise the formatted count.
     */
    private fun setShareCount(it: Topic) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.mTvShare)
            .also { text ->
                if (it.shareCount == 0) {
                    text.text = context.stringRes(R.string.share)
                } else {
                    text.text = formatCount(it.shareCount)
                }
            }
    }

    /**
     * Tips are hidden on the favorites screen, on my-topics outside a coterie, and wherever
     * tip_allowed is not true, which includes missing cached detail. A positive total is formatted
     * and colored by its ranking tier when one exists. Zero or less shows the tota label.
     */
    private fun setTipInfo(it: Topic) {
        if (context is MyFavoriteActivity || (context is MyTopicsActivity && !inCoterie) || !(coterieDetail?.tip_allowed
                ?: false)
        ) {
            containerView.findViewById<LinearLayout>(R.id.tipActionLayout).visibility =
                View.GONE
        } else {
            containerView.findViewById<LinearLayout>(R.id.tipActionLayout).visibility =
                View.VISIBLE
            if (it.sum_tip_outcome > 0) {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.tipNum).text =
                    formatCount(it.sum_tip_outcome)
                val tipColor = tipRankingColor(it.sum_tip_outcome)
                if (tipColor != null) {
                    // Color.parseColor needs the ranking color string in a form it accepts, such
                    // as "#RRGGBB", and throws IllegalArgumentException otherwise.
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.tipNum)
                        .setTextColor(Color.parseColor(tipColor.text_color))
                } else containerView.findViewById<EmojiAppCompatTextView>(R.id.tipNum)
                    .setTextColor(context.colorRes(R.color.colorAssistText))
            } else {
                containerView.findViewById<EmojiAppCompatTextView>(R.id.tipNum).text =
                    context.stringRes(R.string.tota)
                containerView.findViewById<EmojiAppCompatTextView>(R.id.tipNum)
                    .setTextColor(context.colorRes(R.color.colorAssistText))
            }
        }
    }

    /**
     * Builds one span text holding the partition link, which is skipped on the area feed screen,
     * followed by the label links. The label group hides when the text ends up empty. Label taps
     * check blocking first, then route by card mode: favorites open the topic, restricted previews
     * ask for login or joining, and other cards open the label's topic list unless membership has
     * expired.
     */
    private fun bindLabels(it: Topic) {
        val contentBuilder =
            ContentSerializable("")
        if (context !is AreaFeedActivity)
            it.partition?.let { partition ->
                contentBuilder.append(
                    FeedHelper.partitionSpan(
                        partition,
                        FeedPartitionClickListener(this, contentBuilder, it)
                    )
                )
            }
        contentBuilder.append(
            FeedHelper.labelSpans(
                it.labels,
                object : OnLabelClickListener {
                    override fun onLabelClick(label: Label) {
                        if (coterieDetail?.space?.blocked == true) {
                            context.showToast(context.stringRes(R.string.try_after_unblocked))
                            return
                        }
                        if (it.favorite) {
                            openTopic(it)
                        } else if (it.preview && it.previewType != "all") {
                            // When the login redirect is needed it takes over and the join tip is
                            // skipped; otherwise the join tip shows.
                            if (showLoginIfNeeded((context as AppCompatActivity))) return
                            context.showJoinTip(identifier)
                        } else {
                            if (coterieDetail?.me?.expired == true) {
                                context.showToast(context.stringRes(R.string.try_after_renew_pay))
                                return
                            }
                            NormalLabelTopicActivity.launch(
                                context as Activity,
                                label,
                                identifier,
                                it.partition_id
                            )
                        }
                    }
                }))
        containerView.findViewById<ClickTextView>(R.id.labelGroup).text = contentBuilder
        containerView.findViewById<ClickTextView>(R.id.labelGroup)
            .setVisible(contentBuilder.isNotEmpty())
    }

    /**
     * Pinned topics get a trailing pin icon with 10px padding and one character less for the name,
     * so i=12 allows 11 characters. Other topics have the icon cleared, which matters for recycled
     * holders. VIP authors use the accent color, others the level-1 title color.
     */
    private fun setAuthorName(topic: Topic, i: Int) {
        containerView.findViewById<EmojiAppCompatTextView>(R.id.name).apply {
            if (topic.notice || topic.partition_notice) {
                this.compoundDrawablePadding = 10
                this.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    this@CoterieFeedViewHolder.context.drawableRes(
                        R.drawable.svg_pin_to_top
                    ),
                    null
                )
            } else {
                this.compoundDrawablePadding = 0
                this.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    null
                )
            }
        }
        containerView.findViewById<EmojiAppCompatTextView>(R.id.name).setVipName(
            topic.author?.is_vip ?: false,
            topic.author?.nickname?.limitLength(
                if (topic.notice || topic.partition_notice) i - 1 else i
            ) ?: "", identifier,
            textSize = dipOf(15f)
        )
        if (topic.author?.is_vip == true) {
            containerView.findViewById<EmojiAppCompatTextView>(R.id.name)
                .setTextColor(colorOf(R.color.colorAccent))
        } else containerView.findViewById<EmojiAppCompatTextView>(R.id.name)
            .setTextColor(colorOf(R.color.colorTitleTextLevel1))
    }

    /**
     * Acts only on check-in notes. Outside the daily and calendar screens it shows the highlight
     * banner from the highlighted flag. With a highlight member it binds the avatar, badge and a
     * description with the nickname cut to 13 characters. Without one it hides the banner and
     * clears the click. Inside those screens it shows small highlight and patch icons instead.
     */
    private fun setHighlight(topic: Topic) {
        if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            if (context !is DailySubjectActivity && context !is PunchCalendarActivity) {
                containerView.findViewById<RelativeLayout>(R.id.highLightLayout).setVisible(
                    topic.highlighted
                )
                containerView.findViewById<View>(R.id.highLightLine).setVisible(topic.highlighted)
                topic.highlight_member?.let { member ->
                    containerView.findViewById<RelativeLayout>(R.id.avatarLayout)
                        .setOnClickListener(HighlightAvatarClickListener(member, this))
                    GlideApp.with(containerView.findViewById<AppCompatImageView>(R.id.highAvatar).context)
                        .load(member.avatar.url + FeedHelper.imageSizeSuffix(containerView.findViewById<AppCompatImageView>(R.id.avatar))).transform(
                            CircleTransformation()
                        ).placeholder(
                            R.drawable.svg_select_user_head_img_default_img
                        ).into(containerView.findViewById<AppCompatImageView>(R.id.highAvatar))
                    member.role?.let {
                        it.showBadge(
                            containerView.findViewById<AppCompatImageView>(R.id.highBadge), 22
                        )
                    }
                    containerView.findViewById<AppCompatTextView>(R.id.highLightDesc).text =
                        String.format(
                            MyApp.instance.stringRes(R.string.member_highlight_note), member.nickname.limitLength(13)
                        )
                } ?: run {
                    containerView.findViewById<RelativeLayout>(R.id.avatarLayout)
                        .setOnClickListener(null)
                    containerView.findViewById<RelativeLayout>(R.id.highLightLayout)
                        .setVisible(false)
                    containerView.findViewById<View>(R.id.highLightLine).setVisible(false)
                }
            } else {
                containerView.findViewById<AppCompatImageView>(R.id.highLight).setVisible(
                    topic.highlighted
                )
                containerView.findViewById<AppCompatImageView>(R.id.patch).setVisible(topic.fill)
                // On the calendar screen the author name is set again after the earlier
                // setAuthorName call, one character shorter when the mark hint shows (11 instead
                // of 12).
                if (context is PunchCalendarActivity) {
                    containerView.findViewById<AppCompatImageView>(R.id.mark_pop_hint)
                        .setVisible(topic.showMarkPopHint)
                    setAuthorName(topic, if (topic.showMarkPopHint) 11 else 12)
                }
            }
        }
    }

    /**
     * An empty remark list only hides the container. Otherwise all children are removed and a new
     * PunchCommentView is built for each remark with the holder's topic field. The view is told
     * whether the remark is not last and whether it is not first. Payload updates later address
     * these children by position.
     */
    private fun bindRemarks(it: Topic) {
        if (it.remarks.isEmpty()) {
            containerView.findViewById<View>(R.id.punchComment).setVisible(false)
        } else {
            containerView.findViewById<View>(R.id.punchComment).setVisible(true)
            containerView.findViewById<LinearLayout>(R.id.punchComment).removeAllViews()
            it.remarks.forEach { remark ->
                val item = PunchCommentView(
                    context,
                    identifier
                )
                val index = it.remarks.indexOf(remark)
                item.bind(topic, remark, index != (it.remarks.size - 1), index > 0)
                containerView.findViewById<LinearLayout>(R.id.punchComment).addView(
                    item
                )
            }
        }
    }

    /**
     * Opens the preview for just this one image, using its URL, width and height, unless the
     * cached space is blocked.
     */
    private fun openImage(image: AttachmentImage) {
        if (coterieDetail?.space?.blocked == true) {
            context.showToast(context.stringRes(R.string.try_after_unblocked))
            return
        }
        PhotoPreviewActivity.start(
            context as Activity,
            arrayListOf(PhotoPreViewBean(image.url, image.width, image.height)),
            image.url
        )
    }

    /**
     * Replies target the parent comment when the reply has one, else the reply itself. A missing
     * cached space returns from inside the argument list, so no dialog opens.
     */
    private fun replyComment(reply: CommentReply) {
        if (coterieDetail?.space?.blocked == true) context.showToast(
            context.stringRes(
                R.string.try_after_unblocked
            )
        )
        else showCommentDialog(
            coterieDetail?.space ?: return,
            reply.parentId ?: reply.id,
            topic
        )
    }

    /**
     * A null comment id does nothing. Otherwise the comment is fetched: the first callback opens
     * the detail screen with the fetched result, and the trailing callback falls back to
     * openTopic.
     */
    private fun showCommentDialog(
        coterie: Coterie,
        commentId: String?,
        topic: Topic
    ) {
        if (commentId == null) return
        commentViewModel.getComment(
            coterie.identifier,
            commentId,
            {
                CoterieDetailActivity.launch(
                    context as Activity,
                    coterie.identifier,
                    topic.id,
                    it,
                    inCoterie = inCoterieLabel()
                )
            }
        ) { openTopic(topic) }
    }

    /**
     * The topic is tagged on the scroll text first, so the delayed animation callback reads the
     * topic bound at that moment, which may differ if the holder was rebound. The color is the
     * accent for favorites, else the theme color, else the assist color. Without animation it
     * shows the state directly; for example, liked with 5 likes shows "5" in the chosen color.
     */
    private fun setLikeState(liked: Boolean, count: Int, animator: Boolean) {
        containerView.findViewById<ScrollText>(R.id.likeScrollText).setTag(
            R.id.topic,
            topic
        )
        val color =
            if (topic.favorite) colorOf(R.color.colorAccent) else coterieDetail?.space?.theme_color?.color()
                ?: context.colorRes(
                    R.color.colorAssistText
                )
        // An animated like plays haptic feedback and the like animation. At the end, unless the
        // text is already scrolling, it scrolls up to the tagged topic's count, or falls back to
        // the "like" label when that count is 0. An animated unlike scrolls down to the count in
        // the assist color.
        if (animator) {
            if (liked) {
                containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout)
                    .performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout)
                    .playLike(color, 0.55f) {
                        if (containerView.findViewById<ScrollText>(R.id.likeScrollText)
                                .isScrolling() == false
                        ) {
                            val topic = containerView.findViewById<ScrollText>(R.id.likeScrollText)
                                .getTag(R.id.topic) as? Topic
                            topic?.let {
                                if (it.likes_count == 0) {
                                    containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout)
                                        .setLiked(
                                            false,
                                            color
                                        )
                                    containerView.findViewById<ScrollText>(R.id.likeScrollText)
                                        .showText(
                                            context.stringRes(R.string.like),
                                            context.colorRes(
                                                R.color.colorAssistText
                                            ), false
                                        )
                                } else {
                                    containerView.findViewById<ScrollText>(R.id.likeScrollText)
                                        .scrollUp(
                                            formatCount(it.likes_count),
                                            color
                                        )
                                }
                            }
                        }
                    }
            } else {
                containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout)
                    .setLiked(false, color)
                containerView.findViewById<ScrollText>(R.id.likeScrollText).scrollDown(
                    if (count == 0) context.stringRes(R.string.like) else formatCount(
                        count
                    ), context.colorRes(R.color.colorAssistText)
                )
            }
        } else {
            containerView.findViewById<LikeAnimView>(R.id.likeAnimLayout).setLiked(
                liked, color
            )
            if (count == 0) {
                containerView.findViewById<ScrollText>(R.id.likeScrollText).showText(
                    context.stringRes(R.string.like), context.colorRes(R.color.colorAssistText), liked
                )
            } else if (liked) {
                containerView.findViewById<ScrollText>(R.id.likeScrollText).showText(
                    formatCount(count), color, true
                )
            } else {
                containerView.findViewById<ScrollText>(R.id.likeScrollText).showText(
                    formatCount(count), context.colorRes(R.color.colorAssistText), false
                )
            }
        }
        // Cleared after each call so a later rebind of the same topic shows the static state
        // instead of replaying the animation.
        topic.isAnimator = false
    }

    /**
     * Loads the coterie detail, then picks one screen. A file attachment opens the file preview. A
     * topic opens its detail. With no topic, a member goes to the space home and a non-member to
     * the space preview. A loaded detail without a space opens nothing.
     */
    private fun openFileOrTopic(
        identifier: String,
        topic: Topic? = null,
        attachmentFile: AttachmentFile? = null
    ) {
        coterieViewModel.loadCoterieDetail(identifier) {
            if (attachmentFile != null) FilePreviewActivity.start(
                context as Activity,
                attachmentFile,
                identifier
            )
            else it.space?.let { coterie ->
                topic?.let { CoterieDetailActivity.launch(context as Activity, coterie.identifier, it.id, inCoterie = inCoterieLabel()) }
                    ?: it.me?.let { _ ->
                        NewHomeActivity.start(
                            context as Activity,
                            coterie,
                            needResetTabSourceIdentifier = true
                        )
                    } ?: NewCoteriePreviewActivity.start(context as Activity, it)
            }
        }
    }

    /**
     * With cached space detail the topic detail opens at once, marked as a punch topic for
     * check-in notes. Otherwise it goes through openFileOrTopic using the topic's space; with no
     * space it does nothing.
     */
    private fun openTopic(topic: Topic) {
        coterieDetail?.space?.let {
            CoterieDetailActivity.launch(
                context as Activity,
                it.identifier,
                topic.id,
                inPunch = topic.type == TopicType.CHECK_IN_NOTE.type, inCoterie = inCoterieLabel()
            )
        } ?: topic.space?.identifier?.let { id -> openFileOrTopic(id, topic) }
    }

    /**
     * Maps the host screen to the source label passed to the detail screen: calendar, favorites or
     * my-topics, and any other screen as the feed.
     */
    private fun inCoterieLabel() = when {
        context is PunchCalendarActivity -> "from_calendar"
        context is MyFavoriteActivity || context is MyTopicsActivity -> "from_space_out"
        else -> "from_feed"
    }

    /**
     * Repeated taps rejected by isFastClick(1000) are dropped. refreshPunchAction runs only while
     * the host activity is found and not finishing.
     */
    private fun onShareActionClick(identifier: String) {
        if (isFastClick(1000)) return
        val activity = containerView.findActivity()
        if (activity != null && !activity.isFinishing) {
            refreshPunchAction()
        }
    }

    /**
     * The identifier parameter carries the text from onTextSend and becomes the IM topic title.
     * The first attachment maps to an IM attachment. A file's extension is the text after the last
     * dot, for example "doc.pdf" gives "pdf", and a URL with no dot is used whole. Videos and
     * audio are sent as file type with a newType name, and other kinds as no attachment.
     */
    private fun shareTopicToIm(coterie: Coterie, identifier: String) {
        val attachment = topic.attachments?.firstAtt()?.let {
            return@let when (it) {
                is AttachmentImage -> {
                    IMAttachment(
                        type = IMAttachmentType.image,
                        image = IMAttachmentImage(
                            it.url,
                        )
                    )
                }
                is AttachmentFile -> {
                    it.url?.let { fileUrl ->
                        IMAttachment(
                            type = IMAttachmentType.file,
                            file = IMAttachmentFile(
                                fileUrl.split(".").last(),
                            )
                        )
                    }
                }
                is AttachmentVideo -> {
                    IMAttachment(
                        type = IMAttachmentType.file,
                        newType = IMNewAttachmentType.video.name,
                        video = IMAttachmentVideo(
                            it.url,
                        )
                    )
                }
                is AttachmentAudio -> {
                    IMAttachment(
                        type = IMAttachmentType.file,
                        newType = IMNewAttachmentType.audio.name,
                        audio = IMAttachmentAudio(
                            it.duration,
                        )
                    )
                }
                else -> {
                    null
                }
            }
        }

        // Nothing is shared when the topic has no author, since the IM creator is built from it.
        topic.author?.let {
            val shareTopic = SharedTopic(
                topic = IMTopic(
                    topicId = topic.id,
                    title = identifier,
                    attachment = attachment,
                    creator = IMTopicCreator(
                        id = it.id,
                        nickname = it.nickname,
                        avatarUrl = it.avatar.url,
                    ),
                    type = topic.type,
                ),
                coterie = IMTopicCoterie(
                    id = coterie.id,
                    identifier = coterie.identifier,
                    name = coterie.name,
                ),
            )
            var voteMessage: VoteMessage? = null
            // The vote text is the plain excerpt when the topic has no title, and the passed text
            // otherwise.
            val contentText = if (topic.title.isNullOrEmpty()) getSimpleExcerpt(topic.excerpt) else identifier
            // A vote collects its option names and a participant count string. The resulting
            // VoteMessage is launched instead of the plain topic share.
            topic.vote?.let { vote ->
                val options = arrayListOf<String>()
                vote.options.forEach { options.add(it.name) }
                val voteInfo = String.format(stringOf(R.string.x_people_join_vote), "${vote.usersCount}")
                voteMessage = VoteMessage(coterie.identifier, topic.id, contentText, vote.title, voteInfo, options)
            }
            voteMessage?.let { message ->
                ShareToXActivity.launch(
                    context as Activity,
                    true,
                    voteMessage = message
                )
            } ?: ShareToXActivity.launch(
                context as Activity,
                true,
                shareTopic = shareTopic
            )
        }
    }

    /**
     * Check-in notes use the punch share layout and other types the topic layout. Both get the
     * topic id and identifier, the text-send callback with the share title or an empty string, and
     * the long picture preview callback.
     */
    override fun createShare(shareInfo: ShareInfo): ShareBuilder {
        val share = ShareBuilder(context as AppBaseActivity, shareInfo)
        return if (topic.type == TopicType.CHECK_IN_NOTE.type) {
            share.punchTopicShare(
                arrayOf(topic.id, identifier),
                topic,
                { onTextSend(shareInfo.title ?: "") },
                onLongPicturePreview
            )
        } else {
            share.topicShare(
                arrayOf(topic.id, identifier),
                topic,
                { onTextSend(shareInfo.title ?: "") },
                onLongPicturePreview
            )
        }
    }

    /**
     * Asks the activity-scoped ShareViewModel for topic share info keyed by identifier and topic
     * id; the result goes to the given callback.
     */
    override fun setShareListener(result: (ShareInfo) -> Unit) {
        ViewModelProvider(
            context as AppBaseActivity
        ).get(ShareViewModel::class.java).requestShareInfo(arrayOf(identifier, topic.id), ShareViewModel.Companion.SHARETYPE.SHARE_TOPIC, result)
    }

}

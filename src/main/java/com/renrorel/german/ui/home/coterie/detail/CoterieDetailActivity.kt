/*
 * Shows one topic of a coterie with its comments in a single RecyclerView, plus a bottom bar for
 * liking, commenting and sharing. Startup runs as a chain. onCreate reads the extras and registers
 * every row holder. The coterie detail arrives through CoterieViewModel's uiAction, and
 * showCoterieDetailResponse sets preview mode and requests the topic. showTopic and addTopicItems
 * then append the topic rows, and the first comment page is requested last. The fields topic,
 * topicItem, coterie, previewMode, replyId and hasReply are shared by these steps and by the click
 * listeners, while EventBus subscribers keep rows and counters in step with comment, like, label,
 * pin and upload events.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.annotation.Keep
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as SingleCoterie
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.EmptyNotePunch
import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import com.renrorel.german.extension.loadNoPermissionTopic as addNoPermissionItem
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as drawable
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as fitStatusBar
import com.renrorel.german.extension.like
import com.renrorel.german.extension.registerDetail as registerTopicCards
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.string
import com.renrorel.german.extension.unLike as unlike
import com.renrorel.german.extension.isVisibility as visibleIf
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
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.TitleColor as MoreComment
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TopicTitle
import com.renrorel.german.model.TopicType
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindTo
import com.renrorel.german.network.netWorkSchedulers as ioToMain
import com.renrorel.german.network.repository.BehaviorShareHelper.recordShare as trackTopicAction
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.network.handleResponse as spaceErrorTransformer
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.network.viewmodel.TopicViewModel as TopicOperationViewModel
import com.renrorel.german.share.ShareDialog
import com.renrorel.german.share.ShareViewModel
import com.renrorel.german.share.punchUIData as configNoteShare
import com.renrorel.german.share.topicUIData as configTopicShare
import com.renrorel.german.ui.base.BaseTopicActivity
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.common.plainExcerpt
import com.renrorel.german.ui.editor.TopicBodyParser
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel as ParseViewModel
import com.renrorel.german.ui.home.CoterieHolder as AddSpaceEvent
import com.renrorel.german.extension.formatBadgeCount
import com.renrorel.german.ui.home.coterie.CommentReplyEvent as ReplyAndCommentEvent
import com.renrorel.german.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.TopicAction as TopicOperationEvent
import com.renrorel.german.ui.home.coterie.feed.LongPicturePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel as TopicsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieUiAction
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.QuickComViewModel
import com.renrorel.german.ui.home.coterie.punch.ShareProvider as TopicShareHost
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent as ToastEvent
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.service.UploadTask as UploadTopicEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.LeakFixer
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.isSingleSpaceApp as isSpaceEntryHidden
import com.renrorel.german.utils.showJoinSpaceDialog as joinSpace
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logDebug as logTagged
import com.renrorel.german.utils.redirectToLoginIfNeeded as needLogin
import com.renrorel.german.utils.redirectToLoginIfNeeded as needLoginToComment
import com.renrorel.german.utils.redirectToLoginIfNeeded as needLoginToReply
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.utils.showSuccessToast
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.utils.transparentStatusBar
import com.renrorel.german.widget.ScrollSpeedLinearLayoutManger
import com.renrorel.german.widget.StatusBarHelper
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.card.CommentCardHolder as CommentItemHolder
import com.renrorel.german.widget.card.CoterieInfoHolder as CoteriePreviewHolder
import com.renrorel.german.widget.card.EmptyNotePunchViewHolder as EmptyNotePunchHolder
import com.renrorel.german.widget.card.ExpandTextViewHolder as MoreCommentHolder
import com.renrorel.german.widget.card.MoreInfoHolder as PayPreviewHolder
import com.renrorel.german.widget.card.TopicAttachmentHolder
import com.renrorel.german.widget.card.NoticeBlockedHolder as TopicBlockedHolder
import com.renrorel.german.widget.card.TopicBottomHolder
import com.renrorel.german.widget.card.TopicTextHolder as TopicContentHolder
import com.renrorel.german.widget.card.UserInfoHolder as TopicHeaderHolder
import com.renrorel.german.widget.card.TopicVote
import com.renrorel.german.widget.dialog.AreaUpdateDialog
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.goods.GoodsViewHolder as GoodsHolder
import com.renrorel.german.widget.diff.NeverEqualDiffCallback
import com.renrorel.german.widget.share.ShareToXActivity
import com.renrorel.german.widget.event.EventHub
import io.reactivex.functions.Action
import kotlinx.android.synthetic.main.activity_coterie_detail.*
import kotlinx.android.synthetic.main.layout_comment_empty.empty_text as commentEmptyText
import kotlinx.android.synthetic.main.layout_topic_detail_empty.empty_button
import kotlinx.android.synthetic.main.layout_topic_detail_empty.empty_text as topicEmptyText
import kotlinx.android.synthetic.main.widget_coterie_detail_comment_like_tab.tvCommentCount
import kotlinx.android.synthetic.main.widget_coterie_detail_comment_like_tab.tvLikeCount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import com.werb.library.link.LayoutID
import com.werb.library.action.MoreClickListener
import com.werb.library.MoreViewHolder
import com.werb.library.link.RegisterItem
import io.reactivex.schedulers.Schedulers
import com.renrorel.german.ui.base.meta
import com.renrorel.german.widget.showText
import com.renrorel.german.widget.setNumber
import com.renrorel.german.widget.scrollUp
import com.renrorel.german.widget.updateNumber
import com.renrorel.german.widget.scrollDown
import com.renrorel.german.widget.revertNumber
import com.renrorel.german.widget.loading.setLiked
import com.renrorel.german.widget.loading.setState
import com.renrorel.german.widget.loading.playLike
import com.renrorel.german.widget.loading.playAnim
import com.renrorel.german.ui.home.coterie.feed.likedByMe
import com.renrorel.german.ui.home.coterie.feed.likesCount
import com.renrorel.german.ui.home.coterie.feed.replyCount
import com.renrorel.german.ui.home.coterie.feed.commentsCount
import com.renrorel.german.ui.home.coterie.feed.tipReceiveCount
import com.renrorel.german.ui.home.coterie.feed.tipOutcomeCount
import com.renrorel.german.model.user

/**
 * Being a CoroutineScope on the main dispatcher lets event handlers start short coroutines that
 * update the adapter; all of them are children of job and end when onDestroy cancels it.
 */
class CoterieDetailActivity : BaseTopicActivity(), TopicShareHost, CoroutineScope {

    /**
     * Parent of every coroutine started with launch in this class; it is cancelled in onDestroy
     * before super.onDestroy runs.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    companion object {
        /**
         * launcher and Navigator both return the companion itself, so launcher.launch(...) and
         * Navigator.launch(...) are the same call as CoterieDetailActivity.launch(...).
         */
        val launcher: Companion get() = this
        val Navigator: Companion get() = this
        /**
         * Starts the screen for one topic; identifier and topicId must be non-empty or onCreate
         * finishes at once. A given comment opens the screen in single-comment mode. The nullable
         * Booleans are stored as Serializable extras and read back in onCreate with
         * getBooleanExtra and a default of false.
         */
        fun launch(
            act: Activity,
            identifier: String,
            topicId: String,
            comment: CommentReply? = null,
            isNoteDetail: Boolean? = false,
            toComment: Boolean? = false,
            from: String? = "from_feed"
        ) {
            val intent = Intent(act, CoterieDetailActivity::class.java)
            intent.putExtra(KeyConstants.identifier, identifier)
            intent.putExtra(KeyConstants.topicId, topicId)
            intent.putExtra("comment", comment as Serializable?)
            intent.putExtra("isNoteDetail", isNoteDetail as Serializable?)
            // The from value is later compared against the fixed strings from_feed, from_calendar
            // and from_notice, so callers must pass one of these to get the matching title
            // behaviour.
            intent.putExtra("from", from)
            intent.putExtra("isToComment", toComment as Serializable?)
            act.startActivity(intent)
            // Slides the new screen in from the right over an unchanged current one; finish plays
            // the mirrored pair.
            act.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }

        /**
         * type picks the empty-state button: 0 shows none, 1 shows enter-space, 2 shows reload;
         * any other value hides it as 0 does.
         */
        class EmptyTopic(val type: Int, val errorMsg: String)

        @LayoutID(R.layout.layout_topic_detail_empty)
        class EmptyTopicHolder(view: View) : MoreViewHolder<EmptyTopic>(view) {
            override fun bindData(data: EmptyTopic, payloads: List<Any>) {
                topicEmptyText.text = data.errorMsg
                when (data.type) {
                    0 -> empty_button.visibility = View.GONE
                    1 -> {
                        empty_button.visibility = View.VISIBLE
                        empty_button.text = resString(R.string.enter_space)
                    }
                    2 -> {
                        empty_button.visibility = View.VISIBLE
                        empty_button.text = resString(R.string.empty_reload)
                    }
                    else -> empty_button.visibility = View.GONE
                }
                // The tag carries the type to emptyListener, which branches on it: 1 enters the
                // space after a login check, 2 reloads the detail.
                empty_button.tag = data.type
                // Routes taps on the button to the MoreClickListener registered with this holder
                // in initView, which is emptyListener.
                addOnClickListener(empty_button)
            }
        }

        /**
         * Placeholder row added by loadCommentsPage once the last page has arrived and no
         * CommentReply row is in the list.
         */
        class EmptyComment(val emptyMsg: String)

        @LayoutID(R.layout.layout_comment_empty)
        class EmptyCommentHolder(view: View) : MoreViewHolder<EmptyComment>(view) {
            override fun bindData(data: EmptyComment, payloads: List<Any>) {
                commentEmptyText.text = data.emptyMsg
            }
        }

        /**
         * Tab row showing comment and like counts. It sits right after the Topic row, which is why
         * like and comment changes refresh position indexOf(topic) + 1 with the same topicItem as
         * payload.
         */
        class CommentLikeTab(val topic: Topic)

        @LayoutID(R.layout.widget_coterie_detail_comment_like_tab)
        class CommentLikeTabHolder(view: View) : MoreViewHolder<CommentLikeTab>(view) {
            /**
             * Counts are re-read from the wrapped Topic on each bind, so changing
             * topic.comments_count or likes_count and notifying this row is enough to update it.
             */
            override fun bindData(data: CommentLikeTab, payloads: List<Any>) {
                tvCommentCount.text = String.format(
                    resString(R.string.comment_with_count),
                    formatCount(data.topic.comments_count)
                )
                tvLikeCount.text = String.format(
                    resString(R.string.liked_with_count),
                    formatCount(data.topic.likes_count)
                )
                // Only the like count is clickable here; its taps go to the ShareClickListener
                // registered for this holder in initView.
                addOnClickListener(tvLikeCount)
            }
        }

        /**
         * Saved by the comment button: position is the first visible row, and type is content when
         * that row is above the tab and comment otherwise.
         */
        class ScrollRecord(val position: Int, private val offSet: Int, val type: String)
    }

    private val topicOperationViewModel by lazy {
        ViewModelProviders.of(this, TopicOperationViewModel.Factory()).get(TopicOperationViewModel::class.java)
    }
    private val commentViewModel by lazy {
        ViewModelProviders.of(this, CommentViewModel.ViewModelFactory()).get(CommentViewModel::class.java)
    }
    private val topicViewModel by lazy {
        ViewModelProvider(viewModelStore, TopicsViewModel.Factory()).get(TopicsViewModel::class.java)
    }
    /**
     * Set once in onCreate from the intent; the observable delegate logs each change.
     */
    internal var identifier: String by Delegates.observable("") { _, _, newValue ->
        logDebug("identifier = $newValue")
    }
    /**
     * Written by the loading callback of loadComments; the more-comments row is added only when it
     * reads false.
     */
    var loadingComments = true
    private var resumeCode = ResumeCode.INIT
    /**
     * Copied from space.preview. The value all lifts the pay-preview limits in showTopic,
     * addTopicItems and bottomListener. The fallback is the string null, not a null reference.
     */
    var previewType: String? = "null"
    /**
     * One dialog instance shared by every action a non-member tries in preview mode; voteDialog
     * returns the same one.
     */
    val previewDialog by lazy { AskDialog() }
    /**
     * The from extra, read lazily on first use by isFromFeed, isFromCalendar or isFromNotice.
     */
    private val from: String? by lazy {
        intent.getStringExtra("from")
    }
    private val parseViewModel by lazy { ViewModelProvider(this).get(ParseViewModel::class.java) }
    private val quickComViewModel by lazy { ViewModelProvider(this).get(QuickComViewModel::class.java) }
    val permissionsViewModel by lazy { ViewModelProvider(this).get(PermissionsViewModel::class.java) }
    private val coterieViewModel by lazy { ViewModelProvider(this).get(CoterieViewModel::class.java) }
    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }
    /** The list's scroll listener (the base's: it also pages and reports the scroll). */
    private val scrollListener get() = loadMoreListener

    /**
     * Goes through onRetryClick so isLoadingPage is set before the next comment page is requested.
     */
    private fun loadMore() = onRetryClick()

    /** Asks for the topic's share info, then shows the share dialog (ShareProvider.ShareCallback). */
    private fun showShareDialog() = setShareListener(TopicShareHost.ShareCallback(this))

    /**
     * Exposes the lazily built PunchViewModel; JvmName keeps this method's JVM name apart from the
     * accessor that the delegated property generates.
     */
    @JvmName("punchViewModelOf")
    fun getPunchViewModel(): PunchViewModel = punchViewModel
    val isPreviewMode: Boolean get() = previewMode
    /**
     * The property isPreviewMode compiles to a JVM getter named isPreviewMode(), the same
     * signature as this function, so JvmName gives the function a different JVM name.
     */
    @JvmName("previewModeOn")
    fun isPreviewMode(): Boolean = previewMode
    val voteDialog: AskDialog get() = previewDialog
    /**
     * Filled by toastEvent while another screen may be in front, then shown and cleared on the
     * next onResume.
     */
    private var toastMessage = ""

    // Keeps the centered title from overlapping the description on both sides
    private val viewTreeObserver: ViewTreeObserver.OnGlobalLayoutListener by lazy {
        ViewTreeObserver.OnGlobalLayoutListener {
            val descW = midDesc.measuredWidth
            val layoutParams = midTitle.layoutParams
            // The title width is the screen width minus the description width on both sides and
            // 20dp, capped at 210dp. Example at 3x density on a 1080px screen with a 200px
            // description: 1080 - 400 - 60 = 620px, below the 630px cap, so the title gets 620px.
            val dealW = screenWidth(this) - descW * 2 - dp2px(20f)
            layoutParams.width = if (dealW > dp2px(210f)) dp2px(210f) else dealW
            logDebug("descW = $descW dealW = $dealW")
            midTitle.layoutParams = layoutParams
            midTitle.gravity = Gravity.CENTER
            // Runs once per registration because it removes itself after the first layout;
            // updateTitle registers it again each time the description may have changed.
            midDesc.viewTreeObserver.removeOnGlobalLayoutListener(viewTreeObserver)
        }
    }

    /**
     * Starts from the intent and is switched on by showTopic when the loaded topic is a check-in
     * note; updateTitle reads it.
     */
    private var isNoteDetail = false
    /**
     * Last position the comment button jumped from; null means the next press starts a fresh
     * toggle.
     */
    var scrollPosition: ScrollRecord? = null
    /**
     * Running sum of vertical scroll deltas from onScrolledBy; it is only logged.
     */
    private var totalDy = 0
    /**
     * Space of this coterie, filled from the cache stream subscribed in onCreate. It stays null
     * until that stream emits, so every reader checks it first.
     */
    var coterie: Coterie? = null
    /**
     * Assigned in onCreate before any other use; topicOperation2Event ignores events whose topic
     * id differs from it.
     */
    lateinit var topicId: String
    /**
     * Current topic, replaced by showTopic on each load and by bindTopic after an upload; null
     * until the first load succeeds.
     */
    var topic: Topic? = null
    /**
     * The tab row object. It is found with indexOf, so it must be the same instance that sits in
     * the adapter list.
     */
    private var topicItem: CommentLikeTab? = null
    /**
     * Comment paging cursor, passed to loadComments. It starts as the id of the intent's comment
     * in single-comment mode, then becomes the id of the last loaded comment; refreshDetail and
     * moreListener clear it.
     */
    var replyId: String? = null
    /**
     * Comment passed in the intent, shown as its own row in single-comment mode.
     */
    private var reply: CommentReply? = null
    /**
     * Comment being answered, handed to QuickCommentDialog; cleared when an ADD_COMMENT or
     * ADD_REPLY event arrives.
     */
    internal var pendingReply: CommentReply? = null
    /**
     * The open-more-comments row, built only in single-comment mode when the coterie has a theme
     * color; while it is non-null, pull-to-refresh is refused. MoreComment is model.TitleColor
     * under an import alias.
     */
    private var moreCommentItem: MoreComment? = null
    /**
     * True when the detail response has no me entry; most actions then show previewDialog instead
     * of acting.
     */
    private var previewMode = false
    /**
     * True while the screen shows the single comment from the intent instead of the full comment
     * list.
     */
    internal var hasReply = false
    /**
     * Requests one scroll to the first loaded comment; the delayed scroll in scrollToReply turns
     * it off.
     */
    internal var toComment = false

    private val isFromFeed: Boolean
        get() = from == "from_feed"

    val isFromCalendar: Boolean
        get() = from == "from_calendar"

    private val isFromNotice: Boolean
        get() = from == "from_notice"

    @Keep
    enum class ResumeCode { INIT, AT, IMG }

    /**
     * Shared click handler for the bottom bar. The comment field and the like button first pass
     * three gates: a login redirect, the preview dialog for non-members, and a toast if the
     * coterie is blocked.
     */
    private val clickListener = View.OnClickListener { view ->
        if (view == tvFakeComment || view == llLike) {
            // When the redirect helper returns true, the click is dropped.
            if (needLogin(this)) return@OnClickListener
            if (previewMode) {
                previewDialog.show(supportFragmentManager, "previewDialog")
                return@OnClickListener
            }
            if (coterie?.blocked == true) {
                showToast(string(R.string.try_after_unblocked))
                return@OnClickListener
            }
        }
        when (view) {
            llShare -> goShare(coterie!!.identifier)
            llLike -> {
                // Liking needs the viewer's member record from the cache; without it the click
                // does nothing.
                val me = SingleCoterie.get(identifier)?.me ?: return@OnClickListener
                val topic = topic
                // The like is applied optimistically: the local topic changes, the request is
                // sent, and the bar is redrawn without waiting for the server.
                if (topic != null) {
                    if (topic.liked) {
                        topic.unlike(me)
                        unlikeTopic(topic)
                        updateLikeView(topic)
                    } else {
                        topic.like(me)
                        likeTopic(topic)
                        updateLikeView(topic)
                    }
                    // The tab row is the row after the Topic, so index + 1 refreshes the like
                    // count shown there.
                    val index = adapter.list.indexOf(topic)
                    adapter.notifyItemChanged(index + 1, topicItem)
                }
            }
            // With comments present, the button toggles the list between the topic content and the
            // comments; with none, it opens the composer through the permission check.
            llComment -> {
                val topic = topic
                if (topic != null) {
                    if (topic.comments_count > 0) {
                        recycler_view.stopScroll()
                        val layoutManger = recycler_view.layoutManager as ScrollSpeedLinearLayoutManger
                        val firstVisibleItemPosition = layoutManger.findFirstVisibleItemPosition()
                        val commentsPositionIndex = adapter.list.indexOf(topic) + 1
                        val topView = layoutManger.getChildAt(0)
                        // True when the last row is not fully on screen, meaning the list is not
                        // scrolled to the bottom.
                        val isNotBottom =
                            layoutManger.findLastCompletelyVisibleItemPosition() < adapter.list.size - 1
                        val topOffset = topView?.top ?: 0
                        val record = ScrollRecord(
                            firstVisibleItemPosition,
                            topOffset,
                            if (firstVisibleItemPosition < adapter.list.indexOf(topicItem!!)) "content" else "comment"
                        )
                        val lastRecord = scrollPosition
                        // Example with the topic at row 3 and the tab at row 4: the first press
                        // from the top has no record and scrolls to row 4. The next press sees a
                        // first visible row of 4 or more, so its type is comment against the saved
                        // content, and it scrolls back to the saved position 0.
                        when {
                            lastRecord == null -> {
                                if (firstVisibleItemPosition <= adapter.list.indexOf(topic)) {
                                    recycler_view.smoothScrollToPosition(commentsPositionIndex)
                                } else {
                                    recycler_view.smoothScrollToPosition(0)
                                }
                            }
                            // On the same side as last time, away from the bottom this acts like a
                            // fresh press; at the bottom it returns to the saved position.
                            lastRecord.type == record.type -> if (isNotBottom) {
                                if (firstVisibleItemPosition <= adapter.list.indexOf(topic)) {
                                    recycler_view.smoothScrollToPosition(commentsPositionIndex)
                                } else {
                                    recycler_view.smoothScrollToPosition(0)
                                }
                            } else {
                                recycler_view.smoothScrollToPosition(lastRecord.position)
                            }
                            else -> recycler_view.smoothScrollToPosition(lastRecord.position)
                        }
                        scrollPosition = record
                        // At the bottom while still on the content side, the record is dropped, so
                        // the next press counts as fresh.
                        if (!isNotBottom && firstVisibleItemPosition <= adapter.list.indexOf(topic)) {
                            scrollPosition = null
                        }
                    } else {
                        // needLoginToReply is the same redirect helper as needLogin under another
                        // alias.
                        if (needLoginToReply(this)) return@OnClickListener
                        if (previewMode) {
                            previewDialog.show(supportFragmentManager, "previewDialog")
                            return@OnClickListener
                        }
                        if (coterie?.blocked == true) {
                            showToast(string(R.string.try_after_unblocked))
                            return@OnClickListener
                        }
                        // A cached permission answers at once; otherwise the result comes back
                        // through the permission LiveData observer, which calls
                        // showPermissionResult.
                        permissionsViewModel.permission.value?.let {
                            showPermissionResult(it)
                            return@OnClickListener
                        }
                        permissionsViewModel.requestPermission(identifier, topic.partition_id)
                    }
                }
            }
            // The comment field goes straight to the same permission path; the login, preview and
            // blocked gates above have already run for it.
            tvFakeComment -> {
                if (needLoginToComment(this)) return@OnClickListener
                permissionsViewModel.permission.value?.let {
                    showPermissionResult(it)
                    return@OnClickListener
                }
                permissionsViewModel.requestPermission(identifier, topic?.partition_id)
            }
        }
    }

    // Comment actions are told apart by the tag of the clicked view
    private val commentListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val comment = adapter.list.getOrNull(position) as? CommentReply ?: return
            when (view.tag) {
                "like" -> if (comment.likedByMe == true) unlikeComment(comment) else likeComment(comment)
                "delete" -> deleteComment(comment)
                else -> {
                    pendingReply = comment
                    val permission = permissionsViewModel.permission.value
                    if (permission != null) {
                        showPermissionResult(permission)
                    } else {
                        permissionsViewModel.requestPermission(identifier, topic?.partition_id)
                    }
                }
            }
        }
    }

    /**
     * Handles the empty-state button by the type stored in its tag.
     */
    private val emptyListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.tag) {
                1 -> {
                    if (needLogin(this@CoterieDetailActivity)) return
                    enterSpace()
                }
                2 -> {
                    // Shows the spinner first; refreshDetail reloads the coterie and, through
                    // showCoterieDetailResponse, the topic.
                    refresh.isRefreshing = true
                    refreshDetail()
                }
            }
        }
    }

    /**
     * In preview mode, attachment taps only show the preview dialog; otherwise this listener does
     * nothing.
     */
    private val attachmentListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (previewMode) {
                previewDialog.show(supportFragmentManager, "previewDialog")
            }
        }
    }

    /**
     * The dialog is skipped when previewType is all.
     */
    private val bottomListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (previewMode && previewType != "all") {
                previewDialog.show(supportFragmentManager, "previewDialog")
            }
        }
    }

    /**
     * The coterie card and the pay-preview row both lead into the space; enterSpace picks the
     * destination once the coterie reloads.
     */
    private val enterSpaceListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            enterSpace()
        }
    }

    private val payPreviewListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            enterSpace()
        }
    }

    // Leaves the single-comment view and reloads the comments from the start
    private val moreListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Clearing hasReply and replyId makes the next loadCommentsPage drop the
            // single-comment rows and page from the beginning.
            hasReply = false
            replyId = null
            loadMore()
        }
    }

    /**
     * Author header taps open the preview dialog for non-members and the space for members.
     */
    private val topicListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (previewMode) {
                previewDialog.show(supportFragmentManager, "previewDialog")
            } else {
                enterSpace()
            }
        }
    }

    /**
     * Share-to-chat action for the share dialog. It records the share, then asks a non-member (no
     * me in the cache) to join instead of sharing, while a member shares the topic with the given
     * text; nothing happens if the cache has no entry.
     */
    private val shareToImAction: (String) -> Unit = { text ->
        trackTopicAction(identifier, 6, topic)
        val response = SingleCoterie.get(identifier)
        if (response != null) {
            if (response.me == null) {
                joinSpace(identifier)
            } else {
                response.space?.let { shareToImText(it, text) }
            }
        }
    }

    /**
     * Opens the long-picture preview under the loaded coterie's identifier, or under the topic's
     * own space identifier when coterie is not set yet.
     */
    private val saveImgAction: () -> Unit = {
        val coterie = coterie
        if (coterie != null) {
            topic?.let { LongPicturePreviewActivity.launch(this, coterie.identifier, it) }
        } else {
            topic?.space?.let { space ->
                topic?.let { LongPicturePreviewActivity.launch(this, space.identifier, it) }
            }
        }
    }

    /**
     * Order matters here. The layout must be set before any synthetic view is touched, and the
     * extras must be read before the early finish check. initView also registers every holder
     * before loadCoterieDetail starts delivering rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_detail)
        StatusBarHelper.setup(this)
        logDebug("CoterieDetailActivity come form $from")
        // A missing extra gives null, so the screen opens without single-comment mode.
        reply = intent.getSerializableExtra("comment") as CommentReply?
        isNoteDetail = intent.getBooleanExtra("isNoteDetail", false)
        toComment = intent.getBooleanExtra("isToComment", false)
        replyId = reply?.id
        hasReply = reply != null
        // Missing ids become empty strings, which end the screen here before any view setup or
        // request.
        topicId = intent.getStringExtra(KeyConstants.topicId) ?: ""
        identifier = intent.getStringExtra(KeyConstants.identifier) ?: ""
        if (identifier.isEmpty() || topicId.isEmpty()) {
            finish()
            return
        }

        // Keeps coterie in step with the cached detail for this identifier; only the space is
        // stored and the callback touches no view. bindTo disposes the subscription with the
        // activity.
        SingleCoterie.observeCoterie(identifier).subscribeOn(Schedulers.io())
            .subscribe { detailResponse ->
                detailResponse?.space?.let {
                    coterie = it
                    return@subscribe
                }
            }
            .bindTo(this)
        initView()
        loadCoterieDetail()
        observeViewModels()
    }

    /**
     * Every observer uses this activity as owner, so it stops receiving at destroy.
     */
    private fun observeViewModels() {
        // Every non-null permission result opens either the comment composer or the no-permission
        // dialog.
        permissionsViewModel.permission.observe(this, Observer {
            if (it != null) {
                showPermissionResult(it)
            }
        })

        permissionsViewModel.permissionStatus.observe(this, Observer {
        })

        // The error is reset to null after the toast, so the LiveData does not replay it to a
        // later observer.
        parseViewModel.parseError.observe(this, Observer {
            if (it == null) return@Observer
            toast(string(R.string.video_play_failed))
            parseViewModel.parseError.value = null
        })

        // The pair holds the original url and the parsed video; its thumbnail, title and video url
        // are copied into an AttachmentVideo for the full-screen player. It is then cleared for
        // the same replay reason.
        parseViewModel.parsedVideo.observe(this, Observer {
            if (it == null) return@Observer
            val url = it.first
            val htmlVideo = it.second
            val videoAtt = AttachmentVideo().apply {
                thumbnail = htmlVideo.thumbnail
                title = htmlVideo.getTitle()
                videoUrl = htmlVideo.videoUrl
            }
            VideoFullActivity.start(this, identifier, url, VideoFullActivity.sourceParsed, videoAtt)
            parseViewModel.parsedVideo.value = null
        })

        // uiAction carries an action and a detail response. updateCoterieDetail redraws the
        // screen; loginSucceedJump sends non-members to the coterie preview and members to the
        // home screen of the space.
        coterieViewModel.uiAction.observe(this, Observer {
            if (it != null) {
                when (it.first) {
                    CoterieUiAction.updateCoterieDetail -> showCoterieDetailResponse(it.second)
                    CoterieUiAction.loginSucceedJump -> {
                        val response = it.second
                        if (response.me == null) {
                            NewCoteriePreviewActivity.start(this, response, loginJump = true)
                        } else {
                            response.space?.let { space ->
                                NewHomeActivity.start(this, space, previewMode, loginJump = true)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        })
    }

    private fun loadCoterieDetail() {
        coterieViewModel.loadCoterie(identifier, CoterieUiAction.updateCoterieDetail)
    }

    /**
     * Handles every coterie load made with updateCoterieDetail. A blocked space hides the comment
     * bar and leaves only the blocked message, except for admins; otherwise the response is
     * applied and the topic is loaded.
     */
    private fun showCoterieDetailResponse(detailResponse: CoterieDetailResponse) {
        val space = detailResponse.space ?: return
        previewType = space.preview
        if (space.blocked && detailResponse.me?.role != UserRole.admin) {
            space.theme_color?.let { refresh.setColorSchemeColors(it.color()) }
            dialogCommentRoot.visibility = View.GONE
            adapter.removeAllData()
            adapter.loadData(getString(R.string.space_has_blocked))
            return
        }
        // handleDetailResponse must run first because it sets previewMode, which showTopic and
        // addTopicItems read.
        handleDetailResponse(detailResponse, null)
        loadTopicDetail()
    }

    /**
     * Caches the response, derives previewMode from the presence of me, and applies the theme
     * color and title when coterie is already known.
     */
    private fun handleDetailResponse(detailResponse: CoterieDetailResponse?, extra: String?) {
        if (detailResponse != null) {
            // CoterieDetailCache and SingleCoterie are the same imported cache under two aliases,
            // so later SingleCoterie.get(identifier) calls in this class use the cache written
            // here.
            CoterieDetailCache.put(identifier, detailResponse)
        }
        if (detailResponse != null) {
            previewMode = detailResponse.me == null
        } else {
            previewMode = true
            this.transparentStatusBar()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val decorView = window.decorView
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                window.statusBarColor = 0
            }
        }
        // coterie comes from the cache stream and may still be null here; in that case the theme
        // and title are left unchanged.
        val coterie = coterie
        if (coterie != null) {
            coterie.theme_color?.let { theme ->
                refresh.setColorSchemeColors(theme.color())
                // The more-comments row exists only in single-comment mode and needs the theme
                // color to be built.
                if (hasReply) {
                    moreCommentItem = MoreComment(string(R.string.open_more_comment), theme.color())
                }
            }
            updateTitle()
        }
    }

    /**
     * The title shows the note caption or the coterie name. The description has three modes: a
     * note link that closes when opened from the calendar and otherwise enters the space; an
     * enter-space link when not opened from the feed or a notice; or empty text with a no-op
     * click.
     */
    internal fun updateTitle() {
        if (isNoteDetail) {
            midTitle.text = getText(R.string.punch_note_detail)
        } else {
            midTitle.text = coterie?.name
        }
        midDesc.textSize = 15f
        if (isNoteDetail) {
            midDesc.text = string(R.string.punch_today_detail)
            midDesc.setOnClickListener {
                if (isFromCalendar) finish() else enterSpace()
            }
        } else if (!isFromFeed && !isFromNotice) {
            midDesc.layoutParams.width = dp2px(100f)
            midDesc.text = string(R.string.enter_space)
            midDesc.setOnClickListener { enterSpace() }
        } else {
            midDesc.text = ""
            midDesc.setOnClickListener { }
        }
        // Hidden whenever isSpaceEntryHidden() returns true, whatever text was set above.
        midDesc.visibleIf(!isSpaceEntryHidden())
        // Registers the one-shot width fix again, since the new description text may have a
        // different width.
        midDesc.viewTreeObserver.addOnGlobalLayoutListener(viewTreeObserver)
    }

    /**
     * Fetches the topic and, on success, rebuilds the list from scratch. Server errors become an
     * EmptyTopic row chosen by error code; any other failure adds a reload row.
     */
    private fun loadTopicDetail() {
        refresh.isRefreshing = true
        TopicReq.topicDetail(identifier, topicId, true, isFromNotice).ioToMain()
            .compose(spaceErrorTransformer(identifier, true))
            .doFinally(Action { refresh.isRefreshing = false })
            .subscribe({ topic ->
                adapter.removeAllNotRefresh()
                showTopic(topic)
            }, { e ->
                val throwable = e as? ServerThrowable
                if (throwable != null) {
                    val error = throwable.serverError
                    if (error != null) {
                        // Deleted topics, non-members, missing topics or spaces, and unknown codes
                        // get type 0 with no button. preview_access_denied gets type 1 with an
                        // enter-space button and relabels the description. no_permission adds the
                        // no-permission row and keeps the list.
                        when (error.error.code) {
                            "topic_was_deleted", "not_member", "not_found_topic" -> {
                                midDesc.text = ""
                                adapter.removeAllData()
                                adapter.loadData(EmptyTopic(0, error.error.message))
                            }
                            "no_permission" -> adapter.addNoPermissionItem()
                            "preview_access_denied" -> {
                                midDesc.text = string(R.string.enter_space)
                                adapter.removeAllData()
                                adapter.loadData(EmptyTopic(1, error.error.message))
                            }
                            "not_found_space" -> {
                                midDesc.text = ""
                                adapter.removeAllData()
                                adapter.loadData(EmptyTopic(0, error.error.message))
                            }
                            else -> {
                                adapter.removeAllData()
                                adapter.loadData(EmptyTopic(0, error.error.message))
                            }
                        }
                    }
                } else {
                    adapter.loadData(EmptyTopic(2, string(R.string.empty_network)))
                }
            })
            .bindTo(this)
    }

    /**
     * Builds the topic rows in order: the author header, then body rows chosen by coterie kind and
     * topic type. addTopicItems then appends the preview cards, the Topic itself, the tab and the
     * first comment page.
     */
    private fun showTopic(newTopic: Topic?) {
        if (newTopic != null) {
            // A check-in note opened without the note flag switches the screen into note mode and
            // retitles it.
            if (newTopic.type == TopicType.CHECK_IN_NOTE.type && !isNoteDetail) {
                isNoteDetail = true
                updateTitle()
            }
            // These flags are set on the author object before it is loaded as the header row, so
            // the header holder reads them when it binds.
            newTopic.author?.let { author ->
                author.topicTs = newTopic.created_ts
                author.previewTopic = previewMode
                author.noteDetail = isNoteDetail
                author.hasNoteTopic = !newTopic.check_in_subject_id.isNullOrEmpty()
                author.activityTopicEnd = newTopic.type == TopicType.ACTIVITY.type
                author.topTopicPin = newTopic.notice || newTopic.partition_notice
                adapter.loadData(author)
            }
            // Videos in the detail view do not start by themselves.
            newTopic.videoAutoPlay = false
            // The four events carry this topic to EventBus subscribers; in this class's own
            // subscriber only SHARE has a branch, and the other three fall to the empty else.
            EventBus.getDefault().post(TopicOperationEvent(newTopic, TopicOperation.READ))
            EventBus.getDefault().post(TopicOperationEvent(newTopic, TopicOperation.LIKE))
            EventBus.getDefault().post(TopicOperationEvent(newTopic, TopicOperation.FAVORITE))
            EventBus.getDefault().post(TopicOperationEvent(newTopic, TopicOperation.SHARE))
            // latest_comments of the previously shown object is carried onto the new one.
            topic?.let { newTopic.latest_comments = it.latest_comments }
            topic = newTopic
            topicItem = CommentLikeTab(newTopic)
            updateCommentCount()
            updateShareVisibility()
            updateLikeView(newTopic)
            setClickListeners()
            // Row 0 holds the author header: it is inserted when the list is empty and otherwise
            // replaced in place with the updated topicTs and preview flag.
            newTopic.author?.let { author ->
                if (adapter.list.isEmpty()) {
                    author.previewTopic = previewMode
                    adapter.loadData(0, author)
                } else {
                    author.topicTs = newTopic.created_ts
                    author.previewTopic = previewMode
                    adapter.replaceData(0, author)
                }
            }
            val coterie = coterie
            // Body rows are added only once coterie is known, because the choice depends on its
            // kind.
            if (coterie != null) {
                val kind = coterie.kind
                if (kind != null) {
                    // For a pay coterie viewed by a non-member without full preview, attachments
                    // are marked as preview and the body is parsed into rows with the vote
                    // attached.
                    if (previewMode && kind == KindMode.pay.name && previewType != "all") {
                        newTopic.attachments?.isPreview(true)
                        val source = TopicBodyParser.Source(
                            newTopic.body,
                            newTopic.attachmentsDetailList,
                            newTopic.imagesList
                        )
                        source.attachVote(TopicVote(newTopic, identifier))
                        adapter.loadData(TopicBodyParser.parse(source))
                    } else if (newTopic.excerpt.isNullOrBlank()
                        && newTopic.attachments == null
                        && newTopic.type == TopicType.CHECK_IN_NOTE.type
                        && newTopic.parsed_link == null
                        && newTopic.video_parsed_link == null
                    ) {
                        // A check-in note with no excerpt, attachments or parsed links gets a
                        // placeholder row instead of a body.
                        adapter.loadData(EmptyNotePunch())
                    } else if (newTopic.type == TopicType.ACTIVITY.type) {
                        // Activity topics show their activity object as the body row, when
                        // present.
                        newTopic.activity?.let { adapter.loadData(it) }
                    } else {
                        // All other topics are rendered into rows by the recycler view from the
                        // topic and coterie.
                        recycler_view.renderTopic(newTopic, coterie)
                    }
                }
            }
            // Members preload the comment permission for the topic's partition, so the first
            // comment tap can use the cached value.
            if (!previewMode) {
                permissionsViewModel.preloadPermission(identifier, newTopic.partition_id)
            }
        }
        // Also runs when newTopic is null; it then appends rows for the topic shown before, if
        // any.
        addTopicItems()
    }

    /**
     * Only requests the coterie; navigation happens in the uiAction observer once the response
     * arrives.
     */
    internal fun enterSpace() {
        coterieViewModel.loadCoterie(identifier, CoterieUiAction.loginSucceedJump)
    }

    /**
     * Sets up the toolbar, the list and the like bar, then registers one holder per row type, with
     * the listeners defined above, before onCreate starts any load.
     */
    private fun initView() {
        fitStatusBar(appbar)
        toolbar.navigationIcon = drawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        recycler_view.adapter = adapter
        recycler_view.addOnScrollListener(scrollListener)
        val manger = ScrollSpeedLinearLayoutManger(this)
        manger.slowDown()
        recycler_view.layoutManager = manger
        recycler_view.isNestedScrollingEnabled = false
        (recycler_view.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        // Neutral like state until a topic arrives and updateLikeView redraws it.
        likeAnimLayout.setLiked(false, color(R.color.colorAssistText))
        likeScrollText.showText(string(R.string.like), color(R.color.colorAssistText), false)
        likeScrollText.setTextSize(12f)
        likeAnimLayout.useSmallIcons()
        val moreAdapter = adapter
        moreAdapter.userSoleRegister()
        moreAdapter.registerTopicCards(mapOf("identifier" to identifier))
        moreAdapter.register(TopicContentHolder::class.java, null, mapOf("identifier" to identifier))
        moreAdapter.register(TopicAttachmentHolder::class.java, attachmentListener, mapOf("identifier" to identifier))
        moreAdapter.register(
            RegisterItem(
                R.layout.layout_topic_header,
                TopicHeaderHolder::class.java,
                topicListener,
                mapOf("identifier" to identifier)
            )
        )
        moreAdapter.register(EmptyTopicHolder::class.java, emptyListener)
        moreAdapter.register(EmptyCommentHolder::class.java)
        moreAdapter.register(CoteriePreviewHolder::class.java, enterSpaceListener)
        moreAdapter.register(PayPreviewHolder::class.java, payPreviewListener)
        // Comment cards use TopicReplyClickListener rather than a listener defined in this class.
        moreAdapter.register(
            RegisterItem(
                R.layout.item_comment_card,
                CommentItemHolder::class.java,
                TopicReplyClickListener(this),
                mapOf("identifier" to identifier)
            )
        )
        moreAdapter.register(RegisterItem(R.layout.layout_comment_more, MoreCommentHolder::class.java, moreListener))
        moreAdapter.register(RegisterItem(R.layout.layout_view_topic_detail_block, TopicBlockedHolder::class.java))
        moreAdapter.register(EmptyNotePunchHolder::class.java)
        moreAdapter.register(GoodsHolder::class.java)
        moreAdapter.register(
            RegisterItem(
                R.layout.layout_topic_bottom,
                TopicBottomHolder::class.java,
                bottomListener,
                mapOf("identifier" to identifier)
            )
        )
        moreAdapter.register(CommentLikeTabHolder::class.java, ShareClickListener(this))
        recycler_view.bindAdapter(adapter)
        refresh.setOnRefreshListener { refreshDetail() }
    }

    /**
     * Refused while the more-comments row exists, so single-comment mode is left only through that
     * row. Otherwise the cursor is reset and the coterie reloaded, which leads on to
     * loadTopicDetail.
     */
    private fun refreshDetail() {
        if (moreCommentItem != null) {
            refresh.isRefreshing = false
            return
        }
        replyId = null
        coterieViewModel.loadCoterie(identifier, CoterieUiAction.updateCoterieDetail)
    }

    /**
     * An authorized result hides selectCover and opens QuickCommentDialog for the topic with
     * pendingReply as its reply. An unauthorized one shows the no-permission dialog, and null does
     * nothing.
     */
    internal fun showPermissionResult(permission: GetPermissionByNameResponse?) {
        if (permission != null && permission.is_authorized) {
            selectCover.hide()
            val dialog = QuickCommentDialog.newInstance()
            dialog.coterieId = identifier
            dialog.topic = topic
            dialog.reply = pendingReply
            dialog.show(supportFragmentManager, "dialog")
            return
        }
        permission?.showNoPermissionDialog(supportFragmentManager)
    }

    /**
     * Vote, plain and check-in note topics show the share button and every other type hides it; a
     * coterie with topic_share off hides it regardless.
     */
    private fun updateShareVisibility() {
        val type = topic?.type
        if (type == TopicType.VOTE.type || type == TopicType.TOPIC.type) {
            llShare.visibleIf(true)
        } else if (type == TopicType.CHECK_IN_NOTE.type) {
            llShare.visibleIf(true)
        } else if (type == TopicType.ACTIVITY.type) {
            llShare.visibleIf(false)
        } else {
            llShare.visibleIf(false)
        }
        val coterie = coterie
        if (coterie != null && !coterie.topic_share) {
            llShare.visibility = View.GONE
        }
        updateShareCount()
    }

    /**
     * Zero shares shows the share label rather than 0.
     */
    private fun updateShareCount() {
        val topic = topic ?: return
        if (topic.shareCount == 0) {
            mTvShare.text = string(R.string.share)
        } else {
            mTvShare.text = formatCount(topic.shareCount)
        }
    }

    /**
     * Listeners are attached only once a topic is shown, so the bar ignores taps while loading.
     */
    private fun setClickListeners() {
        llShare.setOnClickListener(clickListener)
        llLike.setOnClickListener(clickListener)
        tvFakeComment.setOnClickListener(clickListener)
        llComment.setOnClickListener(clickListener)
    }

    /**
     * Zero comments shows the comment label rather than 0.
     */
    private fun updateCommentCount() {
        val topic = topic ?: return
        if (topic.comments_count == 0) {
            tvComment.text = string(R.string.comment)
        } else {
            tvComment.text = formatCount(topic.comments_count)
        }
    }

    /**
     * Asks the server whether sharing is allowed before opening anything. If allowed, it restyles
     * the button, hides the keyboard and requests share info for the dialog. If refused, it hides
     * the button when the coterie disallows sharing and shows a toast for plain topics and
     * check-in notes.
     */
    private fun goShare(identifier: String) {
        topicOperationViewModel.checkTopic(identifier) {
            if (it.topic_share) {
                mTvShare.setTextColor(color(R.color.colorAssistText))
                mTopicShareLogo.background = drawable(R.drawable.svg_share_topic)
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (manager.isActive) {
                    // The keyboard is hidden through the focused view's window; with no focused
                    // view, nothing is hidden.
                    currentFocus?.windowToken?.let { token -> manager.hideSoftInputFromWindow(token, 0) }
                }
                showShareDialog()
            } else {
                val coterie = coterie
                if (coterie != null && !coterie.topic_share) {
                    llShare.visibility = View.GONE
                }
                if (topic!!.type == TopicType.TOPIC.type) {
                    showToast(string(R.string.share_topic_is_not_allow))
                }
                if (topic!!.type == TopicType.CHECK_IN_NOTE.type) {
                    showToast(string(R.string.share_note_is_not_allow))
                }
            }
        }
    }

    /**
     * Shows, once, a message caught by toastEvent while this screen was covered.
     */
    override fun onResume() {
        super.onResume()
        if (!toastMessage.isNullOrEmpty()) {
            toast(toastMessage)
            toastMessage = ""
        }
    }

    override fun onPause() {
        super.onPause()
        resumeCode = ResumeCode.INIT
        // Resets the shared html_loading entry in EventHub to 0 whenever this screen pauses.
        EventHub.put("html_loading", 0)
    }

    /**
     * Only a successful return from the area-update request opens AreaUpdateDialog; when it
     * reports an update, the coterie detail is reloaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK
            && requestCode != RequestCodes.commentList
            && requestCode == RequestCodes.areaUpdate
        ) {
            val dialog = AreaUpdateDialog.newInstance()
            dialog.setIdentifier(identifier)
            dialog.setOnUpdated { loadCoterieDetail() }
            dialog.show(supportFragmentManager, AreaUpdateDialog::class.java.simpleName)
        }
    }

    /**
     * Marks a page load as in progress before asking for comments; the completion callback in
     * loadCommentsPage clears the flag.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        loadCommentsPage()
    }

    /**
     * Swaps in an edited topic after an upload. The body rows are rebuilt from the new content,
     * while the header at row 0 and every row after the old body are kept.
     */
    fun bindTopic(topic: Topic) {
        topic.attachments?.isPreview(false)
        this.topic = topic
        topicItem = CommentLikeTab(topic)
        updateLikeView(topic)
        updateCommentCount()
        updateShareVisibility()

        val additionalItems = ArrayList<Any>()
        // bodyIndex is the last row of the old body; rows after it are carried over unchanged.
        val bodyIndex = TopicDetailRecyclerView.bodyIndex()
        if (!topic.title.isNullOrEmpty()) {
            additionalItems.add(TopicTitle(topic.title))
        }
        val source = TopicBodyParser.Source(topic.body, topic.attachmentsDetailList, topic.imagesList)
        source.attachVote(TopicVote(topic, identifier))
        additionalItems.addAll(
            TopicDetailRecyclerView.toDetailItems(TopicBodyParser.parse(source), isPreview = false)
        )
        // Example: with bodyIndex 2 and 10 rows, subList(3, 10) keeps the seven rows after the old
        // body and appends them after the new title and body rows.
        additionalItems.addAll(adapter.list.subList(bodyIndex + 1, adapter.itemCount))
        // Every row from position 1 on is replaced by the new items; the diff callback treats no
        // row as unchanged.
        adapter.refresh(1, additionalItems, NeverEqualDiffCallback::class.java)

        // The Topic row then gets the new object and the tab row the new topicItem; the loop stops
        // at the tab.
        val itemCount = adapter.itemCount
        for (index in 0 until itemCount) {
            if (adapter.list[index] is Topic) {
                adapter.replaceData(index, topic)
            } else if (adapter.list[index] is CommentLikeTab) {
                adapter.replaceData(index, topicItem!!)
                return
            }
        }
    }

    /**
     * Appends the rows that follow the body: for non-members a theme row (pay coterie without full
     * preview) and the coterie card, then the Topic, the tab and finally the first comment page.
     */
    private fun addTopicItems() {
        if (previewMode) {
            val coterie = coterie
            if (coterie != null) {
                coterie.theme_color?.let { theme ->
                    val kind = coterie.kind
                    if (kind != null && kind == KindMode.pay.name && coterie.preview != "all") {
                        adapter.loadData(theme)
                    }
                }
                adapter.loadData(coterie)
            }
        }
        // The Topic row carries preview flags for its holder; a null previewType becomes the
        // string null.
        topic?.topicPreview = previewMode
        topic?.let {
            it.previewType = previewType ?: "null"
            adapter.loadData(it)
        }
        topicItem?.let { adapter.loadData(it) }
        loadMore()
    }

    /**
     * Loads the next comment page for the current topic and does nothing before a topic exists.
     * The first callback reports the loading state, the second handles the page, and the third
     * runs at the end.
     */
    internal fun loadCommentsPage() {
        val id = topic?.id ?: return
        commentViewModel.loadComments(identifier, id, replyId, hasReply, {
            loadingComments = it
        }, {
            // hasMore comes from the page's meta and gates the empty row below.
            hasMore = it.meta.more
            // In single-comment mode the more-comments row goes in first and the intent's comment
            // after it.
            if (!loadingComments && hasReply) {
                moreCommentItem?.let { item -> adapter.loadData(item) }
            }
            if (hasReply) {
                reply?.let { saved ->
                    saved.isPreview = previewMode
                    adapter.loadData(saved)
                }
            }
            // After moreListener has cleared hasReply and replyId, the more-comments row and all
            // comment rows are removed. moreCommentItem is then nulled, so this cleanup runs only
            // once.
            if (!hasReply && replyId == null && moreCommentItem != null) {
                adapter.list.filterIsInstance<MoreComment>().forEach { item -> adapter.removeData(item) }
                moreCommentItem = null
                adapter.list.filterIsInstance<CommentReply>().forEach { item -> adapter.removeData(item) }
            }
            if (it.comments.isNotEmpty()) {
                for (comment in it.comments) {
                    comment.isPreview = previewMode
                }
                // The last comment's id becomes the cursor: a page ending with comment c20 makes
                // the next request pass c20's id.
                replyId = it.comments[it.comments.size - 1].id
                adapter.loadData(it.comments)
                // toComment scrolls once to the first comment of this page.
                if (toComment) {
                    scrollToReply(it.comments[0])
                }
            }
            if (hasReply) {
                scrollToSavedReply()
            }
            // The empty row is added only on the last page, and only when no comment row exists at
            // all.
            if (!hasMore) {
                if (adapter.list.filterIsInstance<CommentReply>().isEmpty()) {
                    adapter.loadData(EmptyComment(string(R.string.comment_empty)))
                }
            }
            // UPDATE_COMMENT carries the topic to EventBus subscribers after every page.
            EventBus.getDefault().post(TopicOperationEvent(topic!!, TopicOperation.UPDATE_COMMENT))
        }, {
            // Runs at the end of the load: stops the refresh spinner and allows the next page.
            refresh.isRefreshing = false
            isLoadingPage = false
        })
    }

    /**
     * The row index is taken now, and the scroll waits 500 ms so the new rows can be laid out
     * first.
     */
    private fun scrollToSavedReply() {
        val saved = reply ?: return
        val index = adapter.list.indexOf(saved)
        recycler_view.postDelayed({ recycler_view.scrollToPosition(index) }, 500L)
    }

    /**
     * Same 500 ms delay as scrollToSavedReply; toComment is switched off only when the delayed
     * scroll runs.
     */
    private fun scrollToReply(reply: CommentReply?) {
        if (reply != null) {
            val index = adapter.list.indexOf(reply)
            recycler_view.postDelayed({
                recycler_view.scrollToPosition(index)
                toComment = false
            }, 500L)
        }
    }

    /**
     * On server success the row is removed and the topic counts are lowered through
     * updateComments.
     */
    fun deleteComment(reply: CommentReply) {
        val commentId = reply.id
        commentViewModel.deleteComment(identifier, commentId) {
            showSuccessToast(string(R.string.delete_success))
            adapter.removeData(reply)
            updateComments(false, reply)
        }
    }

    /**
     * The callback is empty, so this method changes no row itself; replyAndCommentEvent updates
     * comment rows when a LIKE_COMMENT event arrives.
     */
    fun likeComment(reply: CommentReply) {
        val commentId = reply.id
        commentViewModel.toggleCommentLike(true, identifier, commentId) {}
    }

    internal fun unlikeComment(reply: CommentReply) {
        val commentId = reply.id
        commentViewModel.toggleCommentLike(false, identifier, commentId) {}
    }

    /**
     * Keeps the topic's comment count, latest_comments, the tab row and the bottom bar in step
     * after a comment is added or removed; it does nothing if the Topic row is not in the list.
     */
    private fun updateComments(isAdd: Boolean, lastReply: CommentReply?) {
        val topic = topic ?: return
        val index = adapter.list.indexOf(topic)
        if (index == -1) return
        if (isAdd) {
            // Adding counts one comment and puts the new one at the front of latest_comments.
            topic.comments_count = topic.comments_count + 1
            if (lastReply != null) {
                topic.latest_comments = listOf(lastReply) + topic.latest_comments
            }
            adapter.notifyItemChanged(index + 1, topicItem)
            updateCommentCount()
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.ADD_COMMENT))
        } else {
            if (lastReply != null) {
                // Removing a comment also removes its replies from the count: a comment with
                // replyCount 3 takes a count of 10 down to 6.
                topic.comments_count = topic.comments_count - lastReply.replyCount - 1
                // With replies, the reply ids are filtered out of latest_comments; without
                // replies, the comment's own id is.
                if (lastReply.replies.isNotEmpty()) {
                    for (child in lastReply.replies) {
                        topic.latest_comments = topic.latest_comments.filter { it.id != child.id }
                    }
                } else {
                    topic.latest_comments = topic.latest_comments.filter { it.id != lastReply.id }
                }
            }
            adapter.notifyItemChanged(index + 1, topicItem)
            updateCommentCount()
            EventBus.getDefault().post(TopicOperationEvent(topic, TopicOperation.DELETE_COMMENT))
        }
    }

    /**
     * Handles three cases. With no animation pending it draws the static state. An animated like
     * plays the heart with haptic feedback and rolls the count up afterwards, and an animated
     * unlike resets the icon and rolls the count down. Liked text uses the coterie's theme color
     * when there is one.
     */
    private fun updateLikeView(topic: Topic) {
        val themeColor = coterie?.theme_color?.color() ?: color(R.color.colorAssistText)
        if (!topic.isAnimator) {
            likeAnimLayout.setLiked(topic.liked, themeColor)
            if (topic.likes_count == 0) {
                likeScrollText.showText(string(R.string.like), color(R.color.colorAssistText), topic.liked)
            } else if (topic.liked) {
                likeScrollText.showText(formatCount(topic.likes_count), themeColor, topic.liked)
            } else {
                likeScrollText.showText(
                    formatCount(topic.likes_count),
                    color(R.color.colorAssistText),
                    topic.liked
                )
            }
        } else if (topic.liked) {
            likeAnimLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            likeAnimLayout.playLike(themeColor, 0.55f) {
                // The count rolls up only when the text's liked state is known and false.
                val state = likeScrollText.liked
                if (state != null && !state) {
                    likeScrollText.scrollUp(formatCount(topic.likes_count), themeColor)
                }
            }
        } else {
            // Zero likes shows the like label again instead of 0.
            likeAnimLayout.setLiked(false, themeColor)
            likeScrollText.scrollDown(
                if (topic.likes_count == 0) string(R.string.like) else formatCount(topic.likes_count),
                color(R.color.colorAssistText)
            )
        }
    }

    /**
     * Like and unlike both go through TopicsViewModel.likeTopic, and its last argument picks which
     * one.
     */
    private fun likeTopic(topic: Topic) {
        topicViewModel.likeTopic(identifier, topic, true)
    }

    private fun unlikeTopic(topic: Topic) {
        topicViewModel.likeTopic(identifier, topic, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperation2Event(event: TopicOperationEvent) {
        Log.d("MyEventBus", javaClass.name + " TopicOperationEvent " + event)
        val eventTopic = event.topic
        // Only events for this screen's topicId are handled.
        if (eventTopic.id != topicId) return
        when (event.operation) {
            // A deleted topic closes the screen.
            TopicOperation.DELETE -> finish()
            // Labels are copied both to the field and to the first Topic row, which is then
            // redrawn.
            TopicOperation.UPDATE_LABEL, TopicOperation.DIGESTED -> {
                topic?.labels = eventTopic.labels
                adapter.list.asSequence().filterIsInstance<Topic>().firstOrNull()?.let {
                    it.labels = eventTopic.labels
                    adapter.replaceData(adapter.getDataIndex(it), it)
                }
            }
            // Pinning toggles the flag on the author header row.
            TopicOperation.SET_NOTICE, TopicOperation.SET_AREA_NOTICE -> {
                if (event.topic.id == topic?.id) {
                    updateTopPin(true)
                }
            }
            TopicOperation.CANCEL_NOTICE, TopicOperation.CANCEL_AREA_NOTICE -> {
                if (event.topic.id == topic?.id) {
                    updateTopPin(false)
                }
            }
            // Moving the topic to another partition also clears its partition pin.
            TopicOperation.UPDATE_PARTITION -> {
                adapter.list.asSequence().filterIsInstance<Topic>().firstOrNull()?.let {
                    it.partition = eventTopic.partition
                    it.partition_id = eventTopic.partition?.id
                    it.partition_notice = false
                    adapter.replaceData(adapter.getDataIndex(it), it)
                }
            }
            // For a new comment on this topic, the reply target is cleared and tip amounts are
            // added to the viewer's own comment rows. The newest top-level comment is then
            // inserted under the tab if it is not listed yet.
            TopicOperation.ADD_COMMENT -> {
                pendingReply = null
                val tipAmount = event.tipAmount
                val me = SingleCoterie.get(identifier)?.me
                // Example: a tip of 5 raises total_tip_outcome by 5 on every row written by the
                // viewer; with no such row, only the tab is refreshed.
                if (tipAmount > 0) {
                    val list = adapter.list.filter { it is CommentReply && it.user?.id == me?.id }
                    if (list.size > 0) {
                        for (item in list) {
                            (item as? CommentReply)?.user?.let {
                                it.total_tip_outcome = it.total_tip_outcome + event.tipAmount
                            }
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        adapter.notifyItemChanged(adapter.list.indexOf(eventTopic) + 1, topicItem)
                    }
                } else {
                    adapter.notifyItemChanged(adapter.list.indexOf(eventTopic) + 1, topicItem)
                }
                val latest = eventTopic.latest_comments.firstOrNull()
                if (latest != null && latest.replyTo == null) {
                    val shown = adapter.list.any { it is CommentReply && it.id == latest.id }
                    // Nothing is inserted when the comment is already a row or the list is empty.
                    if (shown || adapter.itemCount <= 0) return
                    // The newest comment is not listed yet, so insert it below the comment tab
                    launch {
                        // launch posts this block to the main queue, so it runs after the handler
                        // returns; onDestroy cancels it through job.
                        latest.isPreview = previewMode
                        // Inserts right after the tab: with the tab at row 5, the comment goes to
                        // row 6; without a tab, index -1 gives row 0.
                        val tabIndex = topicItem?.let { adapter.list.indexOf(it) } ?: -1
                        adapter.loadData(tabIndex + 1, latest)
                    }
                }
            }
            // Only shareCount is taken from the event topic, then the bar label is redrawn.
            TopicOperation.SHARE -> {
                adapter.list.asSequence().filterIsInstance<Topic>().firstOrNull()?.let {
                    it.shareCount = eventTopic.shareCount
                    updateShareCount()
                }
            }
            else -> {
            }
        }
    }

    /**
     * The author header row (UserInfo) carries the pin flag and is redrawn in place.
     */
    private fun updateTopPin(isTop: Boolean) {
        val profile = adapter.list.filterIsInstance<UserInfo>().firstOrNull()
        if (profile != null) {
            profile.topTopicPin = isTop
            val index = adapter.getDataIndex(profile)
            adapter.notifyItemChanged(index)
        }
    }

    /**
     * After a login the coterie is reloaded, which recomputes previewMode and then reloads the
     * topic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(loginSuccessEvent: LoginSuccessEvent) {
        coterieViewModel.loadCoterie(identifier, CoterieUiAction.updateCoterieDetail)
    }

    /**
     * After joining a space, only the topic is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addSpaceEvent(addSpaceEvent: AddSpaceEvent) {
        Log.d("MyEventBus", javaClass.name + " AddSpaceEvent " + addSpaceEvent)
        loadTopicDetail()
    }

    /**
     * For reply and like changes, every comment row with the event comment's id gets its replies,
     * like and count fields copied and is redrawn. Added or deleted replies then also adjust the
     * topic counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun replyAndCommentEvent(replyAndCommentEvent: ReplyAndCommentEvent) {
        Log.d("MyEventBus", javaClass.name + " ReplyAndCommentEvent " + replyAndCommentEvent)
        val comment = replyAndCommentEvent.comment
        when (replyAndCommentEvent.operation) {
            ReplyAndCommentOperation.ADD_REPLY, ReplyAndCommentOperation.LIKE_COMMENT,
            ReplyAndCommentOperation.UN_LIKE_COMMENT, ReplyAndCommentOperation.DELETE_REPLY -> {
                adapter.list.filterIsInstance<CommentReply>().filter {
                    it.id == comment.id
                }.forEach {
                    val position = adapter.list.indexOf(it)
                    it.replies = comment.replies
                    it.likedByMe = comment.likedByMe
                    it.likesCount = comment.likesCount
                    it.replyCount = comment.replyCount
                    it.commentsCount = comment.commentsCount
                    it.tipReceiveCount = comment.tipReceiveCount
                    it.tipOutcomeCount = comment.tipOutcomeCount
                    adapter.notifyItemChanged(position, it)
                }
                when (replyAndCommentEvent.operation) {
                    ReplyAndCommentOperation.ADD_REPLY -> {
                        pendingReply = null
                        replyAndCommentEvent.reply?.let { updateComments(true, it) }
                    }
                    ReplyAndCommentOperation.DELETE_REPLY -> {
                        replyAndCommentEvent.reply?.let { updateComments(false, it) }
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * A finished upload of this same topic replaces the body rows through bindTopic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(uploadTopicEvent: UploadTopicEvent) {
        Log.d("MyEventBus", javaClass.name + " UploadTopicEvent " + uploadTopicEvent)
        if (uploadTopicEvent.status == UpLoad.succeed
            && uploadTopicEvent.topic?.id == topic?.id
        ) {
            bindTopic(uploadTopicEvent.topic ?: return)
        }
    }

    // Runs first and consumes the event so that only this screen shows the toast
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1000)
    fun toastEvent(toastEvent: ToastEvent) {
        Log.d("MyEventBus", javaClass.name + " ToastEvent " + toastEvent)
        // POSTING mode runs on the poster's thread, and EventBus allows cancelEventDelivery only
        // in that mode; the message is kept for onResume.
        toastMessage = toastEvent.message
        EventBus.getDefault().cancelEventDelivery(toastEvent)
    }

    override fun onScrolledBy(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolledBy(recyclerView, dx, dy)
        totalDy += dy
        logTagged("doOnScrolled", "dx=$dx dy=$dy totalDy=$totalDy")
    }

    /**
     * Hands the base class the list it works on.
     */
    override fun recyclerView(): RecyclerView {
        return recycler_view
    }

    override fun finish() {
        super.finish()
        // Vote topics post a VOTE event when the screen closes, tagged with the event's own hash
        // as senderId.
        topic?.takeIf { it.vote != null }?.apply {
            val updateVoteEvent = TopicOperationEvent(topic!!, TopicOperation.VOTE)
            updateVoteEvent.senderId = updateVoteEvent.hashCode()
            EventBus.getDefault().post(updateVoteEvent)
        }
        // Mirrors the transition used in launch.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_current_to_right)
    }

    /**
     * job is cancelled first, so no pending coroutine touches the adapter after destroy.
     */
    override fun onDestroy() {
        job.cancel()
        LeakFixer.fix(application)
        super.onDestroy()
    }

    /**
     * Builds the chat message for sharing. The first attachment decides the preview, and a topic
     * with a vote is sent as a vote message instead of a plain topic share.
     */
    private fun shareToImText(coterie: Coterie, text: String) {
        var message: VoteMessage? = null
        var attachment: IMAttachment? = null
        val topic = topic ?: return
        val firstAtt = topic.attachments?.firstAtt()
        if (firstAtt != null) {
            when (firstAtt) {
                is AttachmentImage -> {
                    attachment = IMAttachment(IMAttachmentType.image, image = IMAttachmentImage(firstAtt.url))
                }
                is AttachmentFile -> {
                    val fileName = firstAtt.fileName
                    if (fileName != null) {
                        // Only the extension is sent: report.pdf gives pdf, and a name without a
                        // dot is sent whole.
                        attachment = IMAttachment(
                            IMAttachmentType.file,
                            file = IMAttachmentFile(fileName.split(".").last())
                        )
                    }
                }
                is AttachmentVideo -> {
                    attachment = IMAttachment(
                        IMAttachmentType.file,
                        IMNewAttachmentType.video.name,
                        video = IMAttachmentVideo(firstAtt.coverUrl)
                    )
                }
                is AttachmentAudio -> {
                    attachment = IMAttachment(
                        IMAttachmentType.file,
                        IMNewAttachmentType.audio.name,
                        audio = IMAttachmentAudio(firstAtt.duration)
                    )
                }
            }
        }
        val author = topic.author ?: return
        val creator = IMTopicCreator(author.id, author.nickname, author.avatar.url)
        val imTopic = IMTopic(topic.id, text, attachment, creator, topic.type)
        val imCoterie = IMTopicCoterie(coterie.id, coterie.identifier, coterie.name)
        val sharedTopic = SharedTopic(imTopic, imCoterie)
        // Untitled topics use their plain excerpt as the title, while titled ones use the share
        // text.
        val title = if (topic.title.isNullOrEmpty()) plainExcerpt(topic.excerpt) else text
        val vote = topic.vote
        // The vote's option names and participant count go into a vote message, which is sent
        // instead of the topic share.
        if (vote != null) {
            val options = vote.options.map { it.name }
            val joinText = String.format(string(R.string.x_people_join_vote), vote.userCount.toString())
            message = VoteMessage(coterie.identifier, topic.id, title, vote.title, joinText, options)
        }
        if (message != null) {
            ShareToXActivity.launch(this, true, shareVote = message)
            return
        }
        ShareToXActivity.launch(this, true, sharedTopic)
    }

    /**
     * setShareListener fetches share info, and createShare builds the dialog from it.
     */
    override fun setShareListener(callback: (ShareInfo) -> Unit) = requestShareInfo(callback)

    override fun createShare(shareInfo: ShareInfo): ShareDialog? = configSelfShareDialog(shareInfo)

    /**
     * Check-in notes and other topics get different dialog setups, and both get the share-to-chat
     * and save-image actions; returns null without a topic.
     */
    fun configSelfShareDialog(shareInfo: ShareInfo): ShareDialog? {
        val dialog: ShareDialog?
        if (topic?.type == TopicType.CHECK_IN_NOTE.type) {
            if (topic == null) return null
            dialog = ShareDialog(this, shareInfo).configNoteShare(
                arrayOf(topicId, identifier),
                topic!!,
                { shareToImAction(shareInfo.content) },
                saveImgAction
            )
        } else {
            if (topic == null) return null
            dialog = ShareDialog(this, shareInfo).configTopicShare(
                arrayOf(topicId, identifier),
                topic!!,
                { shareToImAction(shareInfo.content) },
                saveImgAction
            )
        }
        return dialog
    }

    /**
     * Needs a loaded topic; fetches share info for the identifier and topic id and hands it to
     * result.
     */
    fun requestShareInfo(result: (ShareInfo) -> Unit) {
        val id = topic?.id ?: return
        val model = ViewModelProvider(this).get(ShareViewModel::class.java)
        model.fetchShareInfo(arrayOf(identifier, id), ShareViewModel.Companion.SHARETYPE.SHARE_TOPIC, result)
    }

    fun isFullScreen(): Boolean {
        return false
    }

    fun useEventBus(): Boolean {
        return true
    }
}

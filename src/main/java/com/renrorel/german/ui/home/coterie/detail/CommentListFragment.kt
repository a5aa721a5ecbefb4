/*
 * Shows the comments of one topic in a paged RecyclerView and keeps the topic's comment count and
 * latest-comment list in step with what the user does. Loading goes through loadComments, which
 * passes a cursor (lastCommentId) and a focus flag to CommentViewModel and appends each page to
 * the MoreAdapter. When opened with a single comment, that comment is shown first with an expand
 * row above it, and clicking that row resets the cursor so the next load replaces it with the full
 * list. Row clicks lead to the detail screen, a like, a reply (gated by a permission check whose
 * result opens QuickCommentDialog) or a delete, and EventBus handlers apply changes made elsewhere
 * to matching rows and to the topic.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.string
import com.renrorel.german.extension.handelCoterieStatusAndInfo as handleCoterieStatusAndInfo
import com.renrorel.german.extension.like
import com.renrorel.german.extension.unLike
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Division
import com.renrorel.german.model.Topic
import com.renrorel.german.model.TitleColor
import com.renrorel.german.network.viewmodel.CommentViewModel
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.CommentReplyEvent
import com.renrorel.german.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.card.CommentCardHolder
import com.renrorel.german.widget.card.ExpandTextViewHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.QuickCommentDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class CommentListFragment : AppBaseFragment() {
    /**
     * Paging cursor sent with each load: it starts as the focused comment's id, moves to the last
     * id of each non-empty page and returns to null when the expand row is clicked.
     */
    private var lastCommentId: String? = null
    /**
     * Set by the view model's first callback; false together with focusComment makes the result
     * handler insert the expand row above the focused comment.
     */
    private var isFirstPage: Boolean = true
    /**
     * Every change made by updateCommentCount goes to the object returned by clone(), and that
     * same object is posted in this fragment's TopicAction events.
     */
    private val topic: Topic by lazy {
        (arguments?.getSerializable("topic") as Topic).clone()
    }
    private val identifier: String by lazy {
        arguments?.getString(KeyConstants.keys.identifierKey()) ?: ""
    }
    /**
     * Comment the user chose to reply to; it is handed to QuickCommentDialog as its reply and
     * reset to null when an ADD_COMMENT or ADD_REPLY event arrives.
     */
    private var pendingComment: CommentReply? = null
    /**
     * Optional comment to focus on; when present, the list first shows only this comment and
     * scrolls to it.
     */
    private val comment: CommentReply? by lazy {
        arguments?.getSerializable("comment") as? CommentReply
    }
    /**
     * True while the list is in single-comment mode; only the expand click clears it.
     */
    private var focusComment = false
    private val permissionsViewModel: PermissionsViewModel by lazy {
        ViewModelProviders.of(
            this,
            PermissionsViewModel.PermissionsViewModelFactory()
        ).get(PermissionsViewModel::class.java)
    }

    private lateinit var adapter: MoreAdapter
    /**
     * Expand row shown above the focused comment; it is built only in focus mode, and later its
     * non-null value tells loadComments to clear the old rows on the first full load.
     */
    private var loadMoreItem: TitleColor? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_comment_list,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Seeding the cursor with the focused comment's id makes the first request relative to
        // that comment.
        lastCommentId = comment?.getId()
        focusComment = comment != null

        setupRecyclerView()

        // Fires once requestPermission delivers a value, which is how the first reply click
        // reaches the dialog when no cached response exists yet.
        permissionsViewModel.permissionResponse().observe(viewLifecycleOwner, Observer {
            if (it != null) {
                handlePermissionResponse(it)
            }
        })

        // Subscribes to the background permission stream and discards every value.
        permissionsViewModel.backgroundPermissionResponse().observe(viewLifecycleOwner, NoOpObserver)

        loadComments()
    }

    private object NoOpObserver : Observer<GetPermissionByNameResponse> {
        override fun onChanged(t: GetPermissionByNameResponse?) {
            ignorePermission(t)
        }

        private fun ignorePermission(t: GetPermissionByNameResponse?) {

        }
    }

    /**
     * An authorized response opens the quick comment dialog for this coterie and topic, with
     * pendingComment as the reply target; any other non-null response shows the no-permission
     * dialog, and null does nothing.
     */
    private fun handlePermissionResponse(it: GetPermissionByNameResponse?) {
        if (it != null && it.is_authorized) {
            val quickCommentDialog = QuickCommentDialog.newInstance()
            quickCommentDialog.coterieId = identifier
            quickCommentDialog.topic = topic
            quickCommentDialog.reply = pendingComment
            quickCommentDialog.show(childFragmentManager, "dialog")
        } else it?.showNoPermissionDialog(childFragmentManager)
    }

    private val moreClickListener = ExpandClickListener()

    private fun setupRecyclerView() {
        // Paging on scroll goes through loadMoreListener, and the touch listener consumes touches
        // while a refresh indicator is showing.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(loadMoreListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setOnTouchListener { _, _ ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing
        }
        // Swipe refresh is disabled here, so the refresh listener below only runs if the layout is
        // enabled again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isEnabled = false
        val adapter = MoreAdapter()
        // Two row types are registered: comment cards, which use commentClickListener and get the
        // coterie identifier as extra data, and expand rows, which use moreClickListener.
        adapter.userSoleRegister()
        adapter.register(
            RegisterItem(
                R.layout.layout_comment_item,
                CommentCardHolder::class.java,
                commentClickListener,
                mapOf("identifier" to identifier)
            )
        )
        adapter.register(
            RegisterItem(
                R.layout.layout_comment_more,
                ExpandTextViewHolder::class.java,
                moreClickListener
            )
        )
        adapter.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        this.adapter = adapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            page = 1
            loadComments()
        }

        // The expand row takes the coterie's theme color from the cache and falls back to
        // colorAccent when the coterie or its color is missing.
        if (focusComment) {
            loadMoreItem = SingleCoterieCache.instance.getCoterie(identifier)?.space?.getTheme_color()?.let {
                TitleColor(string(R.string.open_more_comment), it.color())
            } ?: TitleColor(string(R.string.open_more_comment), color(R.color.colorAccent))
        }
    }

    private val commentClickListener = object : MoreClickListener() {
        override fun onItemClick(v: View, position: Int) {
            // Both guards return true once they have redirected to login or shown the join prompt,
            // and the click is then dropped.
            if (redirectToLoginIfNeeded(requireActivity() as AppCompatActivity)) return
            if (requireActivity().handleCoterieStatusAndInfo(identifier, message = string(R.string.preview_join_coterie))) return
            // Each comment card carries its CommentReply as the clicked view's tag.
            val comment = v.tag as CommentReply
            when (v.id) {
                R.id.commentTipLL, R.id.replyLayout -> {
                    SingleCoterieCache.instance.getCoterie(identifier)
                    CommentDetailActivity.launch(
                        requireActivity(),
                        comment.apply { setTopic(this@CommentListFragment.topic) },
                        identifier
                    )
                }
                R.id.likeImageLayout -> {
                    // The row is redrawn first, using the payload returned by like or unLike, and
                    // the request is sent afterwards with an empty action callback.
                    if (comment.isLiked()) {
                        adapter.notifyItemChanged(
                            position,
                            comment.unLike()
                        )
                        unlikeComment(comment)
                    } else {
                        adapter.notifyItemChanged(
                            position,
                            comment.like()
                        )
                        likeComment(comment)
                    }
                }
                R.id.contentLayout, R.id.parentLayout -> {
                    // A cached permission response is reused at once; otherwise requestPermission
                    // is called, and the observer set up in onViewCreated opens the dialog when
                    // the response arrives.
                    this@CommentListFragment.pendingComment = comment
                    permissionsViewModel.permissionResponse().value?.let {
                        handlePermissionResponse(it)
                    } ?: kotlin.run {
                        permissionsViewModel.requestPermission(identifier, topic.getPartition_id())
                    }
                }
                R.id.delete -> {
                    // Deletion starts only from the confirm button of the ask dialog.
                    AskDialog.newInstance()
                        .apply {
                            title = string(R.string.confirm_delete_reply)
                            sureClick {
                                deleteComment(comment)
                            }
                        }.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Handles the expand row: it sets every TitleColor row's title to the loading text, then
     * leaves focus mode and reloads from the start with no cursor, so the result handler removes
     * the focused comment and the expand row before appending the full first page.
     */
    private inner class ExpandClickListener : MoreClickListener() {
        override fun onItemClick(v: View, position: Int) {
            if (redirectToLoginIfNeeded(requireActivity() as AppCompatActivity)) return
            if (requireActivity().handleCoterieStatusAndInfo(identifier, message = string(R.string.preview_join_coterie))) return
            adapter.list.filterIsInstance<TitleColor>().forEach {
                it.setTitle(string(R.string.loading))
                adapter.notifyItemChanged(
                    position
                )
            }
            lastCommentId = null
            isFirstPage = true
            focusComment = false

            lifecycleScope.launch {
                // The load starts 300 ms after the click, inside the fragment's lifecycleScope, so
                // it is cancelled along with the fragment.
                delay(300)
                loadComments()
            }
        }
    }

    /**
     * On success the row is removed, the topic counts are lowered and a DELETE_COMMENT TopicAction
     * is posted with this fragment's topic.
     */
    private fun deleteComment(comment: CommentReply) {
        val commentId = comment.getId()
        commentViewModel.deleteComment(identifier, commentId, action = {
            ToastUtils.show(requireActivity(), string(R.string.delete_success))
            adapter.removeData(comment)
            updateCommentCount(false, comment)
            EventBus.getDefault().post(TopicAction(topic, TopicOperation.DELETE_COMMENT))
        })
    }

    /**
     * Keeps topic.comments_count and the latest-comments list matching a comment that was added or
     * removed. Adding raises the count by one and puts the comment at index 0. Removing subtracts
     * the comment plus its replies: a comment with 3 replies on a topic with 10 comments leaves 6.
     * A null comment changes nothing when removing.
     */
    private fun updateCommentCount(isAdd: Boolean, comment: CommentReply?) {
        val topic = this.topic
        if (isAdd) {
            topic.comments_count = topic.getComments_count() + 1
            if (comment != null) {
                topic.getLatest_comments().add(0, comment)
            }
        } else {
            val latestComments = topic.getLatest_comments()
            if (comment != null) {
                topic.comments_count = topic.getComments_count() - comment.getRepliesCount() - 1

                // When the comment has replies, those reply ids are taken out of the latest list
                // together with the comment's own id.
                if (comment.getReplies().isNotEmpty()) {
                    // Each filter builds a new list, so removing from latestComments inside
                    // forEach does not alter the list being iterated.
                    comment.getReplies().forEach { reply ->
                        latestComments.filter { it.getId() == reply.getId() }.forEach {
                            latestComments.remove(it)
                        }
                    }
                    latestComments.filter { it.getId() == comment.getId() }.forEach {
                        latestComments.remove(it)
                    }
                } else {
                    latestComments.filter { it.getId() == comment.getId() }
                        .forEach {
                            latestComments.remove(it)
                        }
                }

            }
        }
    }

    private fun likeComment(comment: CommentReply) {
        val commentId = comment.getId()
        commentViewModel.toggleCommentLike(true, identifier, commentId, action = {})
    }

    private fun unlikeComment(comment: CommentReply) {
        val commentId = comment.getId()
        commentViewModel.toggleCommentLike(false, identifier, commentId, action = {})
    }

    /**
     * Reloads from the current cursor and marks a page load as in progress; the final callback of
     * loadComments clears that flag.
     */
    override fun onRefresh2() {
        isLoadingPage = true
        loadComments()
    }


    private val commentViewModel: CommentViewModel by lazy {
        ViewModelProviders.of(
            this,
            CommentViewModel.ViewModelFactory()
        ).get(CommentViewModel::class.java)
    }

    /**
     * Returns without loading when the topic has no id. Of the three callbacks, the first records
     * whether this is the first page, the second builds rows from the result, and the last stops
     * the refresh indicator and clears isLoadingPage.
     */
    private fun loadComments() {
        val topicId = topic.getId() ?: return
        commentViewModel.loadComments(
            identifier,
            topicId,
            lastCommentId,
            focusComment,
            {
                isFirstPage = it
            },
            { result ->
                isPullEnabled = result.getMeta().getMore()
                // In focus mode, when this is not the first page, the expand row goes in before
                // the focused comment.
                if (!isFirstPage) {
                    if (focusComment) {
                        loadMoreItem?.let { adapter.loadData(it) }
                    }
                }
                if (focusComment) {
                    comment?.run {
                        isTopicPreview = SingleCoterieCache.instance.getCoterie(identifier)?.isPreView ?: true
                        adapter.loadData(this)
                    }
                }
                // This is the first load after the expand click: focus mode is off, the cursor is
                // null and the expand row exists, so the expand row and every comment row are
                // removed before the full list is appended.
                if (!focusComment && lastCommentId == null && loadMoreItem != null) {
                    adapter.list.filterIsInstance<TitleColor>().forEach {
                        adapter.removeData(it)
                    }
                    adapter.list.filterIsInstance<CommentReply>().forEach {
                        adapter.removeData(it)
                    }
                }
                if (result.getComments().isNotEmpty()) {
                    result.getComments()
                        .forEach {
                            it.setTopicPreview(SingleCoterieCache.instance.getCoterie(identifier)?.isPreView ?: true)
                        }
                    // The cursor moves to the last comment of this page; an empty page leaves it
                    // unchanged.
                    lastCommentId = result.getComments()[result.getComments().size - 1].getId()
                    adapter.loadData(result.getComments())
                }
                if (focusComment) {
                    scrollToReply()
                }
                // When nothing more can be loaded and no comment row exists, a Division spacer of
                // dimen_20 height is added; the ADD_COMMENT handler removes it again if it is the
                // last row.
                if (!isPullEnabled && adapter.list.filterIsInstance<CommentReply>().isEmpty()) {
                    adapter.loadData(
                        Division(
                            0, requireActivity().getDimenPixelSize(R.dimen.dimen_20), false
                        )
                    )
                }
            },
            {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                    false
                isLoadingPage = false
            }
        )
    }

    /**
     * Looks up the focused comment's position and scrolls there 500 ms later through
     * ScrollToPositionTask; an index of -1 is passed on if the comment is not in the list.
     */
    private fun scrollToReply() {
        comment?.let {
            val index = adapter.list.indexOf(it)
            requireView().findViewById<TopicDetailRecyclerView>(R.id.recycler_view).postDelayed(
                ScrollToPositionTask(index, this), 500
            )
        }
    }

    /**
     * Handles comments added to this topic elsewhere, matched by topic id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperation2Event(action: TopicAction) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $action")
        val topic = action.getTopic()
        if (topic.getId() != this.topic.getId()) return
        when (action.getOperation()) {
            TopicOperation.ADD_COMMENT -> {
                pendingComment = null
                // Only the head of the event topic's latest comments is considered, and nothing
                // happens when that list is empty, when the head has a non-null comment id, or
                // when a row with the same id is already listed.
                val latestComment = topic.getLatest_comments().firstOrNull() ?: return
                if (latestComment.getCommentId() != null) return
                if (adapter.list.any { it is CommentReply && it.getId() == latestComment.getId() }) return
                // After 200 ms, a trailing Division spacer is removed, the author's tip outcome is
                // raised by the event's outcome, and the comment is appended and scrolled to.
                lifecycleScope.launch {
                    delay(200)
                    if (adapter.getData(adapter.itemCount - 1) is Division) {
                        adapter.removeData(adapter.itemCount - 1)
                    }
                    latestComment.getAuthor()?.apply {
                        total_tip_outcome = getTotal_tip_outcome() + action.getOutcome()
                    }
                    adapter.loadData(latestComment)
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            .smoothScrollToPosition(adapter.list.size - 1)
                    }
                }
                // The count is updated right away, before the delayed append runs.
                updateCommentCount(true, latestComment)
            }
            else -> {}
        }
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * Copies replies, like state, counts and tips from the event's comment into every listed row
     * with the same id and redraws each row with itself as payload. Added and deleted replies then
     * also adjust the topic counts and post a matching TopicAction for this topic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun replyAndCommentEvent(action: CommentReplyEvent) {
        Log.d("MyEventBus", "${javaClass.name} ReplyAndCommentEvent $action")
        val comment = action.getComment()
        when (action.getOperation()) {
            ReplyAndCommentOperation.ADD_REPLY,
            ReplyAndCommentOperation.LIKE_COMMENT,
            ReplyAndCommentOperation.UN_LIKE_COMMENT,
            ReplyAndCommentOperation.DELETE_REPLY -> {
                adapter.list.filterIsInstance<CommentReply>().filter { it.getId() == comment.getId() }
                    .forEach {
                        val position = adapter.list.indexOf(it)
                        it.replies = comment.getReplies()
                        it.liked = comment.isLiked()
                        it.setLikesCount(comment.getLikesCount())
                        it.setRepliesCount(comment.getRepliesCount())
                        it.setSumTipCount(comment.getSumTipCount())
                        it.setSumTipOutcome(comment.getSumTipOutcome())
                        it.tips = comment.getTips()
                        adapter.notifyItemChanged(position, it)
                    }
                when (action.getOperation()) {
                    ReplyAndCommentOperation.ADD_REPLY -> {
                        pendingComment = null
                        action.getReply()?.let {
                            updateCommentCount(true, it)
                            EventBus.getDefault().post(TopicAction(topic, TopicOperation.ADD_COMMENT))
                        }
                    }
                    ReplyAndCommentOperation.DELETE_REPLY -> {
                        action.getReply()?.let {
                            updateCommentCount(false, it)
                            EventBus.getDefault().post(TopicAction(topic, TopicOperation.DELETE_COMMENT))
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Scrolls the comment list to a fixed index when run; it holds the fragment and reads its view
     * only at that moment.
     */
    private class ScrollToPositionTask(
        val index: Int,
        private val fragment: CommentListFragment
    ) : Runnable {
        override fun run() {
            fragment.requireView().findViewById<TopicDetailRecyclerView>(R.id.recycler_view)
                .scrollToPosition(index)
        }
    }

    companion object {
    }
}

/*
 * Shows one user's check-in notes within a single coterie as a paged feed, and keeps the rows in
 * step with likes, comments, edits, audio and video playback. Arguments read in onCreate fix the
 * coterie and the user. onActivityCreated wires the adapter and loads the first page, and every
 * later page comes through loadTopics, which advances page after each non-empty response. Taps go
 * through itemClickListener, which changes a row at once and then sends the request, while
 * EventBus handlers patch rows when other screens report changes. The comment permission is
 * fetched on the first comment tap and kept in permissionResponse once it succeeds.
 */
package com.renrorel.german.ui.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as SingleCoterie
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.addNoteRemark
import com.renrorel.german.extension.busComment
import com.renrorel.german.extension.busFavorite
import com.renrorel.german.extension.busLabel
import com.renrorel.german.extension.busLike
import com.renrorel.german.extension.busRead
import com.renrorel.german.extension.busRemark
import com.renrorel.german.extension.busShare
import com.renrorel.german.extension.deleteTopic
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.detailAudioSpeed
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.feedAudio
import com.renrorel.german.extension.feedAudioSpeed
import com.renrorel.german.extension.string
import com.renrorel.german.extension.like
import com.renrorel.german.extension.updateTopic as refreshTopic
import com.renrorel.german.extension.replaceTopic
import com.renrorel.german.extension.topicMore as showTopicMore
import com.renrorel.german.extension.unLike
import com.renrorel.german.extension.updateNoteRemark
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.model.event.PunchScoreType
import com.renrorel.german.model.event.RemarkPunchEvent
import com.renrorel.german.model.event.TopicEvent
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieRepository
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel as TopicsViewModel
import com.renrorel.german.ui.home.coterie.label.LabelOffset
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.video.VideoAutoPlayer as AutoPlayVideoHelper
import com.renrorel.german.widget.FeedItemDecoration
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.dialog.ToTaDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.fragment_profile_topic.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class ProfilePunchFragment : AppBaseFragment() {


    companion object {

    }

    /**
     * Result of the comment permission check. It stays null until a check succeeds, after which
     * comment taps open directly without a new request.
     */
    private var permissionResponse: GetPermissionByNameResponse? = null
    /**
     * User whose notes are listed; when it or its id is null, loadTopics sends no request at all.
     */
    private var userInfo: UserInfo? = null
    /**
     * Coterie identifier from the arguments, or an empty string when it is missing. It keys every
     * cache lookup and request, and it is passed to the view holder on registration.
     */
    private var coterieId = ""
    private val adapter: MoreAdapter = MoreAdapter()
    /**
     * Created on first use and bound to the adapter above, so scroll and visibility callbacks
     * drive one player helper.
     */
    private val autoPlayVideoHelper by lazy { AutoPlayVideoHelper(adapter) }
    /**
     * Scoped to this fragment's own ViewModelStore, so the like and unlike requests share one view
     * model for the fragment's lifetime.
     */
    private val topicViewModel by lazy {
        ViewModelProvider(viewModelStore, TopicsViewModel.TopicViewModelFactory()).get(
            TopicsViewModel::class.java
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values must be set here, before onActivityCreated registers the holder with
        // coterieId and calls loadTopics.
        coterieId = arguments?.getString(KeyConstants.KEY_IDENTIFIER) ?: ""
        // A missing argument or one of another type gives null here rather than a cast failure.
        userInfo = arguments?.getSerializable(KeyConstants.KEY_USER_INFO) as? UserInfo
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return LayoutInflater.from(activity).inflate(R.layout.fragment_profile_topic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logDebug("ProfilePunchFragment", "==========onActivityCreated============")
        recyclerView.addOnScrollListener(loadMoreListener)
        recyclerView.addItemDecoration(FeedItemDecoration())
        adapter.userSoleRegister()
        // Every feed row uses one layout and holder class; the map hands the holder the coterie
        // identifier, and taps inside rows reach itemClickListener.
        adapter.register(
            RegisterItem(
                R.layout.layout_view_coterie_feed,
                CoterieFeedViewHolder::class.java,
                itemClickListener,
                mapOf<String, Any>("identifier" to coterieId)
            )
        )
        adapter.attachTo(recyclerView)
        // The adapter is a field and outlives the view, so clearing it keeps rows from an earlier
        // view from showing twice after the reload below.
        adapter.removeAllData()
        // A view made again (a pager rebuilding its pages) lists from the first page too.
        page = 1
        loadTopics()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful publish shows a toast; other request codes and cancelled results are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.REQUEST_PUBLISH -> activity?.showToast(activity?.string(R.string.publish_is_now))
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The 500 ms delay lets the page settle before a fully visible video is chosen;
        // recyclerView is read again at that point because the view may already be gone.
        if (isVisibleToUser) {
            logDebug("AutoPlay", "${javaClass.name}  onResume")
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)
                recyclerView?.let { autoPlayVideoHelper.playWhenFullyVisible(it) }
            }
        } else {
            logDebug("AutoPlay", "${javaClass.name}  onPause")
            // Hiding the page pauses the shared GSY player; players are released only in
            // onDestroy.
            GSYVideoManager.onPause()

        }
    }


    @SuppressLint("CheckResult")
    private fun loadTopics() {
        // Each call asks for the page held in page, with type check_in_note, for this user within
        // this coterie.
        userInfo?.id?.let { id ->
            TopicReq.getUserTopics(coterieId, id, page = page, type = "check_in_note")
                .applyNetSchedulers()
                .compose(handleResponse())
                .doAfterTerminate {
                    // Runs after both success and error, so a failed request still clears the
                    // loading flag.
                    isLoadingPage = false
                }
                .subscribe({ response ->
                    isPullEnabled = response.meta.more
                    // page advances only when topics come back: after page 1 returns rows the next
                    // call asks for page 2, while an empty response leaves page unchanged and the
                    // same page is asked for again.
                    if (response.topics.isNotEmpty()) {
                        page++
                        response.topics.forEach { topic ->
                            if (SingleCoterie.getCoterie(coterieId)?.me == null) {
                                topic.preview = true
                            }
                            // Rows in this list never show their comments inline.
                            topic.showComment = false
                        }
                        adapter.loadData(response.topics)
                    }
                    // The placeholder is added only when no rows exist at all, such as a first
                    // page that comes back empty; it is sized from 450 dp.
                    if (adapter.itemCount == 0) {
                        adapter.loadData(Empty(R.drawable.icon_empty_topic,
                            activity?.string(R.string.empty_topic_post),
                            activity?.dp2px(450f)))
                    }
                    (view?.parent.findSwipeRefreshLayout())?.isRefreshing = false
                    // Posted so decorations are recomputed after the new rows are laid out; the
                    // null check covers a view destroyed in between.
                    recyclerView
                        .post { if (recyclerView != null) recyclerView.invalidateItemDecorations() }

                }, {
                    // On error the placeholder appears only if the list is still empty, so rows
                    // already shown stay in place.
                    if (adapter.itemCount == 0) {
                        adapter.loadData(Empty(R.drawable.icon_empty_topic,
                            activity?.string(R.string.empty_topic_post),
                            activity?.dp2px(450f)))
                    }
                    (view?.parent.findSwipeRefreshLayout())?.isRefreshing = false
                })
                .bindToFragmentLifecycle(this)
        }
    }

    /**
     * 点赞
     */
    private fun likeTopic(topic: Topic) {
        // The row has already been changed in the click handler; this only sends the request
        // through the view model.
        topicViewModel.toggleLike(coterieId, topic, true)
    }

    /**
     * 取消点赞
     */
    private fun unlikeTopic(topic: Topic) {
        topicViewModel.toggleLike(coterieId, topic, false)
    }

    /**
     * 列表滚动监听
     */
    override fun onScrolled2(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled2(recyclerView, dx, dy)
        // Videos react only to vertical movement, but LabelOffset is posted on every callback,
        // even when dy is 0.
        if (recyclerView != null && dy != 0) {
            autoPlayVideoHelper.onScrolled(recyclerView)
        }
        EventBus.getDefault().post(LabelOffset(dy))
    }

    /**
     * 下拉刷新
     */
    override fun onRefresh2() {
        // Marks loading before the request, and doAfterTerminate in loadTopics clears it. page is
        // not reset here, so the request uses whatever page loadTopics last advanced to.
        isLoadingPage = true
        loadTopics()
    }

    /**
     * 获取SwipeRefreshLayout
     */
    private fun ViewParent?.findSwipeRefreshLayout(): SwipeRefreshLayout? {
        // Walks up the chain of view parents until it finds a SwipeRefreshLayout. A null parent at
        // the root gives null, so a detached view stops no spinner.
        if (this == null) {
            return null
        }
        return this as? SwipeRefreshLayout ?: (parent as? ViewParent).findSwipeRefreshLayout()
    }

    /**
     * 查询评论权限
     */
    @SuppressLint("CheckResult")
    private fun checkCommentPermission(topic: Topic?) {
        // In an open-area coterie the permission depends on the topic's partition, so a null topic
        // or one without partition_id returns before any request. Otherwise the check covers the
        // whole space.
        var request = if (SingleCoterie.getCoterie(coterieId)?.isOpenArea() == true) {
            CoterieRepository.checkPermission(
                coterieId,
                topic?.partition_id ?: return,
                Permissions.create_comment.name
            )
        } else {
            CoterieRepository.checkPermission(coterieId, permission = Permissions.create_comment.name)
        }
        request.applyNetSchedulers()
            .compose(handleResponse(filter = coterieId))
            .subscribe({
                // Kept so later comment taps skip the check. Errors are dropped and leave it null,
                // so the next tap asks again.
                permissionResponse = it
                openComment(it, topic)
            }, { })
            .bindToFragmentLifecycle(this)
    }

    /**
     * 打开评论窗口
     */
    private fun openComment(response: GetPermissionByNameResponse?, topic: Topic?) {
        // Without a permission response nothing opens.
        response ?: return
        // if comments_count == 0 show quick comment dialog
        if (topic == null || topic.comments_count != 0) {
            // A topic that already has comments opens the detail screen with comments shown. A
            // null topic returns at the topicId argument, before the launch, so it opens nothing.
            CoterieDetailActivity.launch(
                activity = requireActivity(),
                coterieId = coterieId,
                topicId = topic?.id ?: return,
                showComment = true
            )
            return
        }
        // Only a topic with zero comments reaches this point and gets the quick comment dialog,
        // filled with this coterie and topic.
        QuickCommentDialog
            .newInstance()
            .apply {
                this.coterieId = this@ProfilePunchFragment.coterieId
                this.topic = topic
            }.show(childFragmentManager, "dialog")
    }

    override fun onDestroy() {
        // Releases every player before the fragment is destroyed, which ends any playback that
        // setUserVisibleHint only paused.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioStateEvent $event")
        // The detail and daily subject screens use different adapter audio updates from the feed,
        // so the host activity picks the update; audioSpeedEvent splits the same way.
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) adapter.detailAudio(
            event
        ) else adapter.feedAudio(event
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", "${javaClass.name} AudioSpeedEvent $event")
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) adapter.detailAudioSpeed(
            event
        ) else adapter.feedAudioSpeed(event
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteRemarkEvent(event: RemarkPunchEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchScoreEvent $event")
        when (event.punchScoreType) {
            // ADD and UPDATE pass the remark and the topic id to the adapter, which finds the row
            // to change.
            PunchScoreType.ADD -> adapter.addNoteRemark(event.remarkModel, event.topicId)
            PunchScoreType.UPDATE -> adapter.updateNoteRemark(event.remarkModel, event.topicId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noteEditEvent(event: TopicEvent) {
        Log.d("MyEventBus", "${javaClass.name} FinishPunchNoteEvent $event")
        // On the detail screen the edited topic goes to the host activity; on any other screen the
        // matching row in the adapter is replaced.
        if (activity is CoterieDetailActivity) {
            (activity as CoterieDetailActivity).topic = event.topic
        } else {
            adapter.replaceTopic(event.topic)
        }
    }

    /**
     * 动态 操作事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(event: TopicAction) {
        Log.d("MyEventBus", "${javaClass.name} TopicOperationEvent $event")
        // Each case passes the event's topic with a Topic member reference that names which part
        // of the row to update. Highlight and notice changes refresh the whole topic, and any
        // other operation is ignored.
        when (event.operation) {
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> adapter.updateTopic(
                event.topic,
                Topic::busLike
            )
            TopicOperation.SHARE -> adapter.updateTopic(
                event.topic,
                Topic::busShare
            )
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> adapter.updateTopic(
                event.topic,
                Topic::busFavorite
            )
            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> adapter.updateTopic(
                event.topic,
                Topic::busComment
            )
            TopicOperation.READ -> adapter.updateTopic(
                event.topic,
                Topic::busRead
            )
            TopicOperation.DELETE_NOTE_REMARK -> adapter.updateTopic(
                event.topic,
                Topic::busRemark
            )
            TopicOperation.NOTE_HIGHLIGHT -> adapter.refreshTopic(event.topic)
            TopicOperation.NOTE_UN_HIGHLIGHT -> adapter.refreshTopic(event.topic)
            TopicOperation.UPDATE_LABEL -> adapter.updateTopic(
                event.topic,
                Topic::busLabel
            )
            // After removal, decorations are recomputed 500 ms later and a PlaceholderHolder event
            // is posted.
            TopicOperation.DELETE -> adapter.deleteTopic(event.topic) {
                recyclerView?.postDelayed({
                    if (recyclerView != null)
                        recyclerView.invalidateItemDecorations()
                }, 500)
                EventBus.getDefault().post(PlaceholderHolder())
            }
            TopicOperation.SET_AREA_NOTICE,
            TopicOperation.CANCEL_AREA_NOTICE,
            TopicOperation.SET_NOTICE,
            TopicOperation.CANCEL_NOTICE ->
                adapter.refreshTopic(event.topic)
            else -> Unit
        }
        // 自动滚动一小段位置
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            // If the liked or commented topic is the last row, the list scrolls 200 px after 500
            // ms. With 6 rows, a topic at index 5 equals itemCount - 1 and scrolls; a topic that
            // is not in the list gives null, never matches, and does not scroll.
            if (adapter.list.filterIsInstance<Topic>()
                    .firstOrNull { it.id == event.topic.id }?.let { adapter.getDataIndex(it) } == adapter.itemCount - 1
            ) {
                recyclerView?.postDelayed({
                    if (recyclerView != null)
                        recyclerView?.smoothScrollBy(0, 200)
                }, 500
                )
            }
        }
    }

    override fun onDestroyView() {
        // Only defers to super; the adapter and its data stay with the fragment.
        super.onDestroyView()
    }

    /**
     *
     * View holder item click listener
     */
    private val itemClickListener = object : MoreClickListener() {
        // Initialised with the fragment, so it exists before onActivityCreated registers it. Users
        // with no membership get the join dialog for every control except moreTopic; for members
        // each branch acts on the Topic stored in the tapped view's tag.
        override fun onItemClick(view: View, position: Int) {
            // check space and join the space
            if (view.id != R.id.moreTopic && SingleCoterie.getCoterie(coterieId)?.me == null) {
                context?.let { it.showJoinSpaceDialog(coterieId) }
                return
            }

            val coterie = SingleCoterie.getCoterie(coterieId)?.space

            when (view.id) {
                R.id.likeImageLayout -> {
                    val topic = view.tag as Topic
                    // The member profile is looked up through the space identifier. The row
                    // changes at once through a payload built by like or unLike, then the request
                    // follows. If there is no membership profile, nothing happens.
                    coterie?.identifier?.let {
                        SingleCoterie.getCoterie(it)?.me?.let { me ->
                            if (topic.liked) {
                                adapter.notifyItemChanged(position, topic.unLike(me))
                                unlikeTopic(topic)
                            } else {
                                adapter.notifyItemChanged(position, topic.like(me))
                                likeTopic(topic)
                            }
                        }
                    }

                }
                R.id.tipActionLayout -> (view.tag as? Topic)?.let { topic ->
                    ToTaDialog.newInstance().apply {
                        // Falls back to an empty target id when the space is not cached.
                        targetId = coterie?.identifier ?: ""
                        this.topic = topic
                    }.show(
                        childFragmentManager,
                        "dialog"
                    )
                }
                R.id.commentActionLayout -> {
                    val topic = view.tag as? Topic
                    // A kept permission opens the comment view directly; otherwise the check runs
                    // first and opens it on success.
                    permissionResponse?.let {
                        openComment(it, topic)
                    } ?: checkCommentPermission(topic)
                }
                R.id.moreTopic -> (view.tag as Topic).let {
                    // Passes the cached space, which may be null, along with the tapped topic.
                    activity?.showTopicMore(it, coterie)
                }
            }
        }
    }

}

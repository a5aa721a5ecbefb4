/*
 * Shows one user's topics in a space as a paged list of feed cards and keeps those cards in step
 * with events from elsewhere in the app. onCreate reads the space identifier, user and partition
 * from the arguments. onActivityCreated registers the card holder with the adapter, clears it and
 * calls loadTopics, which requests the current page, appends its topics, advances the page and
 * adds an Empty placeholder when the list stays empty. Card taps go through itemListener, which
 * sends every action except moreTopic to a join dialog unless the viewer is a member of the space,
 * then routes to the topic menu, likes, the comment permission check or a tip dialog. EventBus
 * subscribers pass on audio state, apply topic operations and replace topics whose upload
 * succeeded, while visibility changes start or pause video autoplay.
 */
package com.renrorel.german.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.busComment
import com.renrorel.german.extension.busFavorite
import com.renrorel.german.extension.busLabel
import com.renrorel.german.extension.busLike
import com.renrorel.german.extension.busRead
import com.renrorel.german.extension.busRemark
import com.renrorel.german.extension.busShare
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.detailAudioSpeed
import com.renrorel.german.extension.feedAudio
import com.renrorel.german.extension.feedAudioSpeed
import com.renrorel.german.extension.string
import com.renrorel.german.extension.like
import com.renrorel.german.extension.updateTopic as refreshTopic
import com.renrorel.german.extension.deleteTopic
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.extension.topicMore as showTopicMore
import com.renrorel.german.extension.unLike
import com.renrorel.german.model.Empty
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel as TopicsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.LabelOffset
import com.renrorel.german.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.me.getPermissionByName
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.putInt
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.utils.video.VideoAutoPlayer as AutoPlayVideoHelper
import com.renrorel.german.widget.FeedItemDecoration
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.dialog.ToTaDialog
import com.shuyu.gsyvideoplayer.GSYVideoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class ProfileTopicFragment : AppBaseFragment() {
    /**
     * Set by the first permission lookup that answers; after that, comment taps on any topic reuse
     * this response and do not ask again for the life of the fragment.
     */
    private var permissionResponse: GetPermissionByNameResponse? = null

    /**
     * Falls back to empty when the arguments carry none; it keys every SingleCoterieCache lookup,
     * each request and the holder registration.
     */
    private var spaceIdentifier: String = ""
    private var userInfo: UserInfo? = null

    private var partition: Partition? = null

    /**
     * Kept as a field, so it outlives the fragment's view; onActivityCreated clears it before each
     * new view is filled.
     */
    private val adapter = MoreAdapter()
    /**
     * Built on first use and bound to the same adapter the recycler view shows, so it can find
     * video cards by adapter position.
     */
    private val autoPlayVideoHelper by lazy { AutoPlayVideoHelper(adapter) }
    private val permissionViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
            .get(PermissionsViewModel::class.java)
    }
    private val topicViewModel by lazy {
        // Scoped to this fragment's viewModelStore, so like requests share one view model while
        // the fragment lives.
        ViewModelProvider(viewModelStore, TopicsViewModel.TopicViewModelFactory()).get(
            TopicsViewModel::class.java
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spaceIdentifier = arguments?.getString(KeyConstants.ExtraKeys.spaceIdentifier()) ?: ""
        userInfo = arguments?.getSerializable(KeyConstants.ExtraKeys.userInfo()) as? UserInfo
        // The partition is read here but used only in the log line below.
        partition = arguments?.getSerializable(KeyConstants.ExtraKeys.partition()) as? Partition
        "ProfileTopicFragment partition = $partition".logErrorDefaultTag()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(activity).inflate(R.layout.fragment_profile_topic, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.addOnScrollListener(loadMoreListener)
        recyclerView.addItemDecoration(FeedItemDecoration())

        adapter.userSoleRegister()
        // The map passes the space identifier to each CoterieFeedViewHolder under the key
        // "identifier".
        adapter.register(
            RegisterItem(
                R.layout.layout_view_coterie_feed,
                CoterieFeedViewHolder::class.java,
                itemListener,
                mapOf("identifier" to spaceIdentifier)
            )
        )
        // Clearing after attaching drops cards left over from an earlier view, since the adapter
        // survives view destruction.
        adapter.attachTo(recyclerView)
        adapter.removeAllData()
        // A view made again (a pager rebuilding its pages) lists from the first page too.
        page = 1

        loadTopics()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful publishTopic result shows the toast; cancelled results and other
        // request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.Codes.publishTopic() -> {
                    activity?.let {
                        ToastUtils.showToast(it, activity?.string(R.string.publish_is_now))
                    }
                }
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            logDebug("AutoPlay", javaClass.name + "  onResume")
            // The 500 ms delay lets the pager finish settling before the helper checks which video
            // card is fully on screen; the view may be gone by then, which the safe calls allow.
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { autoPlayVideoHelper.playWhenFullyVisible(it) }
            }
        } else {
            logDebug("AutoPlay", javaClass.name + "  onPause")
            // GSYVideoManager is shared, so this pauses whatever video is playing when the page is
            // hidden.
            GSYVideoManager.onPause()
        }
    }

    private fun loadTopics() {
        // Without a user id nothing is requested and isLoadingPage is not reset here; callers that set
        // it first rely on this returning early only when arguments lacked a UserInfo.
        val loadUserId = userInfo?.id ?: return
        // Asks for the current page of this user's topics of type "topic" in the space.
        val request = TopicReq.getUserTopics(spaceIdentifier, loadUserId, page, type = "topic")
        val d = RxTransformers
            .applyNetSchedulers(request)
            .compose(RxTransformers.handleResponse())
            .doFinally {
                // doFinally runs after success, error or disposal, so the loading flag is cleared
                // in every case.
                isLoadingPage = false
            }
            .subscribe({
                // The server's meta.more decides whether pulling for another page stays enabled.
                pullEnabled = it.meta.more

                var hasTopics = false
                it.topics.let { topics ->
                    hasTopics = topics.isNotEmpty()
                    if (hasTopics) {
                        // The page only advances when topics came back, so an empty page is asked
                        // for again next time; a first page of 10 topics moves page from 1 to 2.
                        page++

                        it.topics.forEach { topic ->
                            if (SingleCoterieCache.instance.getCoterie(spaceIdentifier)?.me == null) {
                                topic.preview = true
                            }
                            // Cards in this list start with their comments hidden.
                            topic.showComment = false
                            adapter.loadData(topic)
                        }
                    }
                }

                // Page 2 here means the first page has just loaded with topics; the scroll to the
                // top is posted so it runs after the new items are laid out. If page 1 came back
                // empty, page stays 1 and no scroll happens.
                if (page == 2) {
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.post {
                        view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(0)
                    }
                }

                // The placeholder is added only when the adapter holds nothing, so an empty later
                // page leaves the cards already shown.
                if (adapter.itemCount == 0) {
                    val empty = Empty(
                        R.drawable.icon_empty_topic,
                        activity?.string(R.string.empty_topic_post),
                        activity?.dp2px(450f))
                    adapter.loadData(empty)
                }

                // The refresh layout is an ancestor of this fragment's view, found by walking up
                // the parents.
                findRefreshLayout(view?.parent)?.isRefreshing = false
                view
                    ?.findViewById<RecyclerView>(R.id.recyclerView)
                    ?.post {
                        view
                            ?.findViewById<RecyclerView>(R.id.recyclerView)
                            ?.invalidateItemDecorations()
                    }
            }, {
                // On a load error the spinner is stopped and an empty list gets the placeholder.
                "ProfileTopicFragment load topics failed: $it".logErrorDefaultTag()
                if (adapter.itemCount == 0) {
                    adapter.loadData(Empty(
                        R.drawable.icon_empty_topic,
                        activity?.string(R.string.empty_topic_post),
                        activity?.dp2px(450f)))
                }
                findRefreshLayout(view?.parent)?.isRefreshing = false
            })

        // Ties the subscription to the fragment's lifecycle so the request is disposed of with it.
        RxTransformers.bindToFragmentLifecycle(d, this)
    }

    private val itemListener: MoreClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Every action except the more menu needs the viewer to be a member; a non-member gets
            // the join dialog and the tap ends there.
            if (view.id != R.id.moreTopic) {
                SingleCoterieCache.instance.getCoterie(spaceIdentifier)?.me ?: kotlin.run {
                    context?.let { it.showJoinSpaceDialog(spaceIdentifier) }
                    return
                }
            }

            val space = SingleCoterieCache.instance.getCoterie(spaceIdentifier)?.space

            when (view.id) {
                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    activity?.let { it.showTopicMore(topic, space) }
                }
                R.id.commentActionLayout -> {
                    // A true result from checkLoginAndBindPhone ends the tap before any comment
                    // work starts.
                    if (checkLoginAndBindPhone(requireActivity() as AppCompatActivity)) {
                        return
                    }

                    val topic = view.tag as? Topic
                    // With a cached response the comment flow runs at once for this topic.
                    permissionResponse?.let {
                        handleCommentPermission(it, topic)
                        return
                    }

                    requestCommentPermission(topic)
                }
                R.id.likeImageLayout -> {
                    val topic = view.tag as Topic
                    // The card is updated first with the payload from like or unLike, then the
                    // request is sent; for a topic with liked true, unLike builds the payload and
                    // toggleLike is called with false. Nothing happens when the viewer has no
                    // member record.
                    SingleCoterieCache.instance.getCoterie(spaceIdentifier)?.me?.let {
                        if (topic.liked) {
                            adapter.notifyItemChanged(position, topic.unLike(it))
                            unlikeTopic(topic)
                        } else {
                            adapter.notifyItemChanged(position, topic.like(it))
                            likeTopic(topic)
                        }
                    }
                }
                R.id.tipActionLayout -> {
                    if (checkLoginAndBindPhone(requireActivity() as AppCompatActivity)) {
                        return
                    }

                    val topic = view.tag as? Topic ?: return
                    ToTaDialog.newInstance().apply {
                        // The tip target is the cached space's identifier, or empty when the space
                        // is not in the cache.
                        targetId = space?.identifier ?: ""
                        this.topic = topic
                    }.show(childFragmentManager, "dialog")
                }
            }
        }
    }

    private fun likeTopic(topic: Topic) {
        topicViewModel.toggleLike(spaceIdentifier, topic, true)
    }

    private fun unlikeTopic(topic: Topic) {
        topicViewModel.toggleLike(spaceIdentifier, topic, false)
    }

    /**
     * Autoplay is checked only on vertical movement, but a LabelOffset carrying dy is posted on
     * every scroll callback, including dy of 0.
     */
    override fun onScrolled2(view: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled2(view, dx, dy)
        view?.let {
            if (dy != 0) {
                autoPlayVideoHelper.onScrolled(it)
            }
        }

        EventBus.getDefault().post(LabelOffset(dy))
    }

    override fun onRefresh2() {
        isLoadingPage = true
        loadTopics()
    }

    private fun findRefreshLayout(parent: ViewParent?): SwipeRefreshLayout? {
        // Recurses up the parent chain until a SwipeRefreshLayout is found; reaching a null parent
        // at the top of the tree yields null.
        val result = parent?.run {
            if (this is SwipeRefreshLayout)
                this
            else
                findRefreshLayout(this.parent)
        }

        return result
    }


    private fun requestCommentPermission(topic: Topic?) {
        // In an open area the permission is checked against the topic's partition_id, and a
        // missing topic or partition asks for nothing; otherwise the check covers the whole space.
        if (SingleCoterieCache.instance.getCoterie(spaceIdentifier)?.isOpenArea() == true) {
            val featureId = topic?.partition_id ?: return
            permissionViewModel.getPermissionByName(spaceIdentifier, featureId, Permissions.create_comment.name) {
                permissionResponse = it
                handleCommentPermission(it, topic)
            }
        } else {
            permissionViewModel.getPermissionByName(
                spaceIdentifier,
                permissionName = Permissions.create_comment.name
            ) {
                permissionResponse = it
                handleCommentPermission(it, topic)
            }
        }
    }

    private fun handleCommentPermission(permissionByNameResponse: GetPermissionByNameResponse?, topic: Topic?) {
        // A null response ends the flow with no dialog or screen.
        permissionByNameResponse ?: return

        // A topic with no comments gets the quick comment dialog; any other topic opens the detail
        // screen with comments shown. A null topic takes the else branch, and the missing id
        // returns before anything launches.
        if (topic?.comments_count == 0) {
            QuickCommentDialog.FACTORY.newInstance().apply {
                coterieId = spaceIdentifier
                this.topic = topic
            }.show(childFragmentManager, "dialog")
        } else {
            CoterieDetailActivity.launch(requireActivity(), spaceIdentifier, topic?.id ?: return, showComment = true)
        }
    }

    override fun onDestroy() {
        // Videos are released before super.onDestroy so no player outlives the fragment.
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        Log.d("MyEventBus", javaClass.name + " AudioStateEvent " + event)
        // Detail and daily subject screens use the detail audio update; every other host uses the
        // feed update.
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudio(event)
        } else {
            adapter.feedAudio(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", javaClass.name + " AudioSpeedEvent " + event)
        if (activity is CoterieDetailActivity || activity is DailySubjectActivity) {
            adapter.detailAudioSpeed(event)
        } else {
            adapter.feedAudioSpeed(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicActionEvent(event: TopicAction) {
        Log.d("MyEventBus", javaClass.name + " TopicOperationEvent " + event)

        when(event.operation) {
            TopicOperation.DELETE -> {
                // After removal, decorations are recomputed 500 ms later and a PlaceholderHolder
                // event is posted.
                adapter.deleteTopic(event.topic) {
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.postDelayed({
                        view?.findViewById<RecyclerView>(R.id.recyclerView)?.invalidateItemDecorations()
                    }, 500)
                    EventBus.getDefault().post(PlaceholderHolder())
                }
            }
            TopicOperation.SET_AREA_NOTICE,
            TopicOperation.CANCEL_AREA_NOTICE,
            TopicOperation.SET_NOTICE,
            TopicOperation.CANCEL_NOTICE -> {
                adapter.refreshTopic(event.topic)
            }
            // Counter changes merge only the matching field through updateTopic, while notice and
            // highlight changes swap in the whole topic through refreshTopic.
            TopicOperation.LIKE, TopicOperation.UN_LIKE -> adapter.updateTopic(event.topic, Topic::busLike)
            TopicOperation.SHARE -> adapter.updateTopic(event.topic, Topic::busShare)
            TopicOperation.FAVORITE, TopicOperation.UN_FAVORITE -> adapter.updateTopic(event.topic, Topic::busFavorite)
            TopicOperation.ADD_COMMENT, TopicOperation.UPDATE_COMMENT, TopicOperation.DELETE_COMMENT -> adapter.updateTopic(event.topic, Topic::busComment)
            TopicOperation.VOTE -> {
                // A vote is applied only when event.index differs from the hosting activity's
                // hashCode.
                if (activity.hashCode() != event.index) {
                    adapter.refreshTopic(event.topic)
                }
            }
            TopicOperation.READ -> {
                adapter.updateTopic(event.topic, Topic::busRead)
            }
            TopicOperation.DELETE_NOTE_REMARK -> {
                adapter.updateTopic(event.topic, Topic::busRemark)
            }
            TopicOperation.NOTE_HIGHLIGHT -> {
                adapter.refreshTopic(event.topic)
            }
            TopicOperation.NOTE_UN_HIGHLIGHT -> {
                adapter.refreshTopic(event.topic)
            }
            TopicOperation.UPDATE_LABEL -> {
                adapter.updateTopic(event.topic, Topic::busLabel)
            }
            else -> Unit
        }

        // Only LIKE and ADD_COMMENT are checked, not UN_LIKE or the other comment changes.
        if (event.operation == TopicOperation.LIKE || event.operation == TopicOperation.ADD_COMMENT) {
            var lastItemPosition = -1
            val topic = adapter.list.filterIsInstance<Topic>().firstOrNull {
                it.id == event.topic.id
            }
            topic?.apply {
                lastItemPosition = adapter.getDataIndex(topic)
            }

            // When the topic is the last item, the list scrolls 200 px after 500 ms so its grown
            // card shows; with 5 items, a topic at index 4 equals itemCount minus 1 and triggers
            // the scroll.
            if (topic != null && lastItemPosition == adapter.itemCount - 1) {
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.postDelayed({
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.smoothScrollBy(0, 200)
                }, 500)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UploadTask) {
        // A successful upload resets the stored int under the event's identifier, or under an
        // empty key when it has none, to 0, then swaps in the uploaded topic.
        if (event.upload == UpLoad.succeed) {
            activity?.let { putInt(it, event.identifier ?: "", 0) }
            replaceTopicInList(event.topic)
        }
    }

    private fun replaceTopicInList(topic: Topic?) {
        topic ?: return

        // Placeholders are dropped first so the list holds only real cards.
        adapter.list.filterIsInstance<Empty>().forEach {
            adapter.removeData(it)
        }

        var lastItemPosition = -1
        // If several cards share the id, the last index found wins; a topic that is not already
        // listed is not added.
        adapter.list.filterIsInstance<Topic>().filter {
            it.id == topic.id
        }.forEach {
            lastItemPosition = adapter.list.indexOf(it)
        }

        if (lastItemPosition != -1) {
            adapter.replaceData(lastItemPosition, topic)
        }
    }
}

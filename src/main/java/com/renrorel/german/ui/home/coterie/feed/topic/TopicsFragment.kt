/*
 * Shows one space's topics as a paged list in a RecyclerView. Depending on its arguments it loads
 * a feed, a notices list or a preview list. newInstance stores the arguments and onCreate reads
 * them back. onViewCreated then restores or derives the space, its pinned labels and the selected
 * label, builds the TopicsAdapter and registers view holders on the MoreAdapter. Loads start from
 * lazyLoad or onRefresh2 and call TopicsViewModel; each response is adjusted topic by topic,
 * appended with the current page, and then page moves on by one. The @Subscribe methods pass
 * topic, audio, publish, user and punch events into the two adapters, and the job limits the
 * delayed coroutines.
 */
package com.renrorel.german.ui.home.coterie.feed.topic

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.R
import com.renrorel.german.api.response.SpaceTopicResponse
import com.renrorel.german.api.response.isWholeLabel
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.addNoteRemark as addPunchScore
import com.renrorel.german.extension.loadTopics
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.updateTopic
import com.renrorel.german.extension.setGone
import com.renrorel.german.extension.feedAudioSpeed as updatePositionAudioSpeed
import com.renrorel.german.extension.updateNoteRemark as updatePunchScore
import com.renrorel.german.extension.updateTopicUser as updateUserInfo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.event.PunchScoreType
import com.renrorel.german.model.event.RemarkPunchEvent
import com.renrorel.german.model.event.TopicEvent
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.model.vo.Tab
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.ioToMainTransformer
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.feed.LinearLayoutManagerAccurateOffset
import com.renrorel.german.ui.home.coterie.feed.viewmodel.QuickComViewModel
import com.renrorel.german.ui.home.coterie.label.LabelMarker
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicOnlyEvent
import com.renrorel.german.ui.home.coterie.setting.UserInfoHolder
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logMessage
import com.renrorel.german.widget.event.EventHub as MessageBus
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.card.InfoTextHolder
import com.renrorel.german.widget.loading.ScrollLoadingEvent
import com.werb.library.MoreAdapter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_topics.*
import kotlinx.android.synthetic.main.fragment_topics.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import com.werb.library.link.RegisterItem
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.renrorel.german.model.event.punchScoreType
import com.renrorel.german.model.event.remarkModel
import com.renrorel.german.model.event.topic
import com.renrorel.german.model.event.topicId
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel as TopicsViewModel
import com.renrorel.german.ui.home.coterie.feed.wholeLabel

/**
 * Implements CoroutineScope, so each launch here runs on the main dispatcher under the current
 * view's job, which lets the delays below touch views directly.
 */
class TopicsFragment : LazyLoadFragment(), CoroutineScope {

    /**
     * Assigned afresh in each onViewCreated, because a job cancelled in onDestroyView cannot run
     * new coroutines.
     */
    private lateinit var job: Job

    // 每次访问时使用当前的 job，因此 onDestroyView 中的取消会作用于已启动的协程
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + (if (::job.isInitialized) job else SupervisorJob())

    /**
     * Scroll is embeded on the top area.
     */
    var scrolledToTop: Boolean = true

    companion object {
        /**
         * Held in the companion object, so one pool exists per process and every instance of this
         * fragment shares it.
         */
        private val mTopicsRecyclerPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()

        /**
         * Both values are stored as Serializable under KeyConstants keys, and onCreate casts them
         * back; building the fragment any other way leaves arguments null and onCreate throws.
         */
        fun newInstance(topicPageType: TopicPageType, feedPageParam: FeedPageParam): TopicsFragment {
            val fragment = TopicsFragment()
            val bundle = Bundle()
            bundle.putSerializable(KeyConstants.topicPageTypeKey, topicPageType)
            bundle.putSerializable(KeyConstants.feedPageParamKey, feedPageParam)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var topicsViewModel: TopicsViewModel
    private lateinit var quickComViewModel: QuickComViewModel
    private lateinit var topicPageType: TopicPageType
    private lateinit var feedPageParam: FeedPageParam

    private var coterie: Coterie? = null

    /**
     * Stays null when the space is unknown or there is no activity at view creation, and every use
     * is a null-safe call, so adapter features then do nothing.
     */
    private var topicsAdapter: TopicsAdapter? = null
    /**
     * A non-empty value sends onRefresh2 down the preview path in requestTopics instead of
     * requestTopicsByType.
     */
    private var preview: String? = null
    private var partitionId: String? = null

    /**
     * The list that selectedLabel indexes with feedPageParam.labelPos.
     */
    private var pinnedLabels: List<Label>? = null
    private var label: Label? = null

    /**
     * Set to null in onDetach, after which every call through it is a no-op.
     */
    private var multiTypeAdapter: MoreAdapter? = MoreAdapter()

    /**
     * Indexed by feedPageParam.tabPos in every request and event, so tabPos must lie inside this
     * list.
     */
    private val tabs: List<Tab> = Tab.allTabs()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logDebug("TopicsFragment", "onCreate")
        // Throws when the fragment was built without arguments.
        arguments!!.let {
            topicPageType = it.getSerializable(KeyConstants.topicPageTypeKey) as TopicPageType
            feedPageParam = it.getSerializable(KeyConstants.feedPageParamKey) as FeedPageParam
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logDebug("TopicsFragment", "onCreateView")
        return inflater.inflate(R.layout.fragment_topics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logDebug("TopicsFragment", "onViewCreated")
        logDebug("mTopicsRecyclerPool", "====$mTopicsRecyclerPool========")

        // A new job for this view's lifetime, cancelled again in onDestroyView.
        job = SupervisorJob()

        preview = feedPageParam.preview
        partitionId = feedPageParam.partitionId

        // 仅公告页支持下拉刷新
        refresh.isEnabled = topicPageType == TopicPageType.NOTICES_TOPIC
        refresh.setColorSchemeResources(R.color.colorAccent)
        // A pull resets page to 1 through onRefresh2, so the list reloads from its first page.
        refresh.setOnRefreshListener {
            onRefresh2()
        }

        // Keys must match those written in onSaveInstanceState; a missing or wrongly typed entry
        // becomes null through the safe casts.
        if (savedInstanceState != null) {
            //Restore state here
            coterie = savedInstanceState.getSerializable("save_coterie") as? Coterie
            pinnedLabels = savedInstanceState.getSerializable("save_pinned_labels") as? List<Label>
            label = savedInstanceState.getSerializable("save_label") as? Label
        } else {
            // On a first start, pinned labels come from the partition's area detail when
            // partitionId is set and that entry has labels; otherwise they come from the space
            // cache.
            coterie = SingleCoterieCache.getSingleCoterieInfo(feedPageParam.identifier)?.space
            pinnedLabels = partitionId?.let { AreaDetailStore.getAreaDetail(it) }?.pinned_labels
                    ?: SingleCoterieCache.getSingleCoterieInfo(feedPageParam.identifier)?.pinned_labels?.toList()
            // Must run after pinnedLabels is set, because selectedLabel reads it.
            label = selectedLabel
        }


        // Without a space there is no TopicsAdapter, so the click listener registered below is
        // null.
        if (coterie != null && activity != null) {
            topicsAdapter = TopicsAdapter(coterie!!, (activity as AppBaseActivity), multiTypeAdapter!!, label, partitionId)
        }

        subscribeUI()

        multiTypeAdapter?.apply {
            userSoleRegister()
            register(RegisterItem(R.layout.layout_view_preview_load_more, InfoTextHolder::class.java))
            // The feed holder receives the adapter's click listener and the space identifier as
            // extra data.
            register(CoterieFeedViewHolder::class.java, topicsAdapter?.clickListener(), mapOf("identifier" to feedPageParam.identifier))
            addOnCountChangedListener { count ->
                //有数据时，直接移除占位图
                if (count > 0) {
                    placeHolderView?.setGone(false)
                }
            }

            // After each scroll state change, a list that cannot scroll further up counts as at
            // the top: scrolledToTop becomes true and a ScrollLoadingEvent(true) is posted.
            view.topicsRecyclerView.layoutManager = object : LinearLayoutManagerAccurateOffset(requireContext()) {
                override fun onScrollStateChanged(state: Int) {
                    super.onScrollStateChanged(state)
                    val canScroll = view.topicsRecyclerView.canScrollVertically(-1)
                    if (!canScroll) {
                        logMessage("view.topicsRecyclerView 滑动到顶部了。。。")
                        scrolledToTop = true
                        EventBus.getDefault().post(ScrollLoadingEvent(true))
                    } else {
                        scrolledToTop = false
                    }
                }
            }

            // The base class's load-more listener is added before attaching, so paging starts with
            // the first scroll.
            attachTo(view.topicsRecyclerView.apply {
                addOnScrollListener(loadMoreListener)
            })

            // The adapter is a field that outlives the view, so a recreated view may already have
            // rows; the placeholder is handled at once in that case.
            if (list.size > 0) {
                placeHolderView?.setGone(false)
            }
        }
    }

    /**
     * When the page becomes visible, the adapter is attached to the list after 800 ms. Before
     * onViewCreated, coroutineContext uses a standalone SupervisorJob, so such a coroutine ignores
     * onDestroyView, and the null check on the list ends it instead. When hidden, "html_loading"
     * is posted with 0.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            launch {
                delay(800)
                topicsAdapter?.attach(topicsRecyclerView ?: return@launch)
            }
        } else {
            MessageBus.post("html_loading", 0)
        }
    }

    override fun onResume() {
        super.onResume()
        logDebug("TopicFragment", "onResume")
    }

    override fun onPause() {
        super.onPause()
        logDebug("TopicFragment", "onPause")
        // Pauses the shared video player whenever this page pauses.
        GSYVideoManager.onPause()
    }

    override fun onDetach() {
        // Drops all rows and the adapter itself.
        multiTypeAdapter?.removeAllData()
        multiTypeAdapter = null
        super.onDetach()
    }

    override fun onDestroyView() {
        // The guard avoids the lateinit exception when the view was never created.
        if (::job.isInitialized) {
            job.cancel()
        }
        super.onDestroyView()
        logDebug("TopicsFragment", "onDestroyView")
    }

    private fun subscribeUI() {

        // Both view models are scoped to the activity, so other fragments of the same activity
        // share their state; the topics one is built through its factory.
        topicsViewModel = ViewModelProviders.of(requireActivity(), TopicsViewModel.TopicViewModelFactory()).get(TopicsViewModel::class.java)

        quickComViewModel = ViewModelProviders.of(requireActivity()).get(QuickComViewModel::class.java)

        // If the activity is gone, subscribeUI returns here without observing. The list scrolls
        // only when true arrives and row 0 is not already fully visible; a missing layout manager
        // counts as position 0, so nothing scrolls.
        topicsViewModel.scrollToTopState.observe(activity ?: return, Observer {
            if (it != null && it) {
                val manager = topicsRecyclerView?.layoutManager as? LinearLayoutManager
                if ((manager?.findFirstCompletelyVisibleItemPosition() ?: 0) != 0) {
                    topicsRecyclerView?.scrollToPosition(0)
                }
            }
        })

        val parseViewModel by lazy {
            ViewModelProvider(requireActivity()).get(ParseVideoViewModel::class.java)
        }

    }

    // 切换选中的 Label
    fun selectLabel(labelPos: Int, sortKey: String) {
        // These values are written into the shared feedPageParam, so later requests send the new
        // label and sort key. The label is re-derived with clamping, and the adapter is told, but
        // nothing is reloaded here.
        feedPageParam.labelPos = labelPos
        feedPageParam.sortKey = sortKey
        label = selectedLabel
        topicsAdapter?.setLabel(label)

    }

    /*
     * The names the space and area screens call on their feed pages.
     */
    fun updateFilter(labelPos: Int, sortKey: String) = selectLabel(labelPos, sortKey)

    fun refreshLabels() = refreshPinnedLabels()

    fun resetPage() = resetData()

    /**
     * Delegates through setDataLoaded to the base class's loaded flag.
     */
    fun markNeedRefresh(loaded: Boolean) = setDataLoaded(loaded)

    /** Whether the list shows its first row at the top. */
    fun isAtTop(): Boolean = topicsRecyclerView?.canScrollVertically(-1) != true

    /** Drops the loaded topics, so the page starts again from its first page. */
    fun resetData() {
        // With page back at 1, the next request's result is loaded as the first page.
        page = 1
        multiTypeAdapter?.removeAllData()
    }

    /** Marks the page as loaded or not; a page not loaded loads again when it is shown. */
    fun setDataLoaded(loaded: Boolean) = setHasLoaded(loaded)

    /**
     * Uses the same lookup order as onViewCreated, then re-derives the label. Unlike selectLabel,
     * it does not pass the label to topicsAdapter.
     */
    fun refreshPinnedLabels() {
        pinnedLabels = partitionId?.let { AreaDetailStore.getAreaDetail(it) }?.pinned_labels
                ?: SingleCoterieCache.getSingleCoterieInfo(feedPageParam.identifier)?.pinned_labels?.toList()
        label = selectedLabel
    }

    fun getLabelId(): String? {
        // A missing label and a label with an empty id both give null, so requests then carry no
        // label id.
        return if (label?.id.isNullOrEmpty()) null else label!!.id
    }

    /**
     * Shows the placeholder and clears every row.
     */
    fun showPlaceHolder() {
        placeHolderView?.visibility = View.VISIBLE
        multiTypeAdapter?.removeAllData()
    }

    fun scrollToTop() {
        topicsRecyclerView.smoothScrollToPosition(0)
    }

    /**
     * Null when there are no pinned labels or the list is empty. A labelPos past the end falls
     * back to the first label: with three labels, labelPos 5 gives labels[0] and labelPos 2 gives
     * labels[2].
     */
    private val selectedLabel: Label?
        get() {
            pinnedLabels?.let { labels ->
                if (labels.isEmpty()) return null
                val pos = if (feedPageParam.labelPos >= labels.size) 0 else feedPageParam.labelPos
                return labels[pos]
            }
            return null
        }


    /**
     * Starts again from page 1 and marks a load in progress, so load-more does not fire meanwhile.
     */
    override fun onRefresh2() {
        page = 1
        isLoadingPage = true

        if (preview.isNullOrEmpty()) {
            requestTopicsByType()
        } else {
            requestTopics(preview!!)
        }
    }

    /**
     * Preview mode: topics are marked as previews and tagged with the preview type, and a
     * load-more text row follows them unless the type is "all".
     */
    private fun requestTopics(preview: String) {
        if (!checkViewPermission()) {
            return
        }
        // The literal "null" skips the network and adds only an empty text row.
        if (preview == "null") {
            multiTypeAdapter?.loadData("")
            return
        }
        //如果预览的是话题列表，请求数据不应该是 25 的分页条数
        val limit = if (preview == "top10") {
            10
        } else {
            25
        }

        // A missing label counts as the whole label, but whole holds only on the first tab: a
        // whole label with tabPos 1 gives false.
        val isWholeLabel = label?.isWholeLabel(pinnedLabels) ?: true
        val whole = isWholeLabel && feedPageParam.tabPos == 0

        // doOnDispose clears the loaded flag, so a request cut off here runs again the next time
        // the page is shown. doFinally stops the refresh spinner on success, error or disposal
        // alike.
        val compositeDisposable = topicsViewModel.feeds(spaceIdentifier = feedPageParam.identifier, page = page, label = getLabelId(),
                limit = limit, sort_key = feedPageParam.sortKey, tab = tabs[feedPageParam.tabPos].param)
                .compose(defaultTransformer())
                .compose(handleResponse(feedPageParam.identifier))
                .doOnDispose {
                    logDebug("requestTopic", "===requestTopic preview Dispose")
                    setHasLoaded(false)
                }
                .doFinally { refresh?.isRefreshing = false }
                .subscribe(Consumer {
                    // Results are applied after 100 ms on the main dispatcher; cancelling the job
                    // drops them.
                    launch {
                        delay(100)
                        if (it.topics.isNotEmpty()) {
                            // When the space is not cached, tips count as allowed.
                            val isTipAllowed = SingleCoterieCache.getSingleCoterieInfo(feedPageParam.identifier)?.tip_allowed ?: true
                            it.topics.forEach {
                                it.wholeLabel = whole
                                it.preview = true //用于标识预览类型的帖子
                                it.previewType = preview
                                // True only for a topic with no partition object whose author id
                                // is among the admin ids of its partition_id's area detail; a null
                                // partition_id is looked up under an empty key.
                                it.showAreaManagerIcon = it.partition == null &&
                                        (AreaDetailStore.getAreaDetail(it.partition_id ?: "")?.partition_admin_ids?.contains(it.author?.id) == true)
                                // Topics without a space get this page's space.
                                if (it.space == null) {
                                    it.space = coterie
                                }
                                // 控制是否显示打赏入口和金额
                                if (!isTipAllowed) {
                                    it.sum_tip_outcome = -1
                                }
                            }
                        }
                        // Uses page before the increment below. Here a missing label counts as not
                        // whole, unlike whole above.
                        multiTypeAdapter?.loadTopics(page, it.topics, label?.isWholeLabel(pinnedLabels) ?: false)

                        if (preview != "all") {
                            multiTypeAdapter?.loadData(requireContext().resString(R.string.join_space_load_more))
                        }

                        // The base class is told whether more pages exist. Then page increments,
                        // so page 1 loaded means the next call asks for page 2.
                        onLoadMoreFlag(it.meta.more)

                        //加载更多
                        this@TopicsFragment.page++

                        isLoadingPage = false
                    }
                }, Consumer {
                    // On error page is unchanged, so the next attempt asks for the same page
                    // again.
                    hidePlaceHolder()
                    isLoadingPage = false
                })
        // Ties the subscription to this fragment through autoDispose.
        compositeDisposable.bindToFragmentLifecycle(this@TopicsFragment)
    }

    /**
     * Waits the same 100 ms that successful results wait before they are applied.
     */
    private fun hidePlaceHolder() {
        launch {
            delay(100)
            placeHolderView?.setGone(false)
        }
    }

    /**
     * Loads by page type. Other page types fall into the empty else branch and request nothing.
     */
    private fun requestTopicsByType() {
        if (!checkViewPermission()) {
            return
        }
        when (topicPageType) {

            TopicPageType.FEED -> {
                logDebug("TopicFragment", "===requestTopic===")
                val isWholeLabel = label?.isWholeLabel(pinnedLabels) ?: true

                val whole = isWholeLabel && feedPageParam.tabPos == 0

                // The feed request adds partitionId and passes no limit, unlike the preview
                // request.
                val compositeDisposable = topicsViewModel.feeds(spaceIdentifier = feedPageParam.identifier, page = page, label = getLabelId(), partitionId = partitionId, sort_key = feedPageParam.sortKey,
                        tab = tabs[feedPageParam.tabPos].param).compose(defaultTransformer())
                        .compose(handleResponse(feedPageParam.identifier))
                        .doFinally {
                            logDebug("TopicFragment", "===doFinally===")
                            // loadingState is set back to false 200 ms after the request ends, for
                            // any outcome.
                            launch {
                                delay(200)
                                topicsViewModel.loadingState.value = false
                            }
                            logDebug("subscribeUI", "TopicFragment doFinally topicsViewModel post value $topicsViewModel")
                            refresh?.isRefreshing = false
                        }
                        .doOnDispose {
                            logDebug("requestTopic", "===requestTopic Dispose")
                            setHasLoaded(false)
                        }
                        .subscribe(Consumer {
                            launch {
                                delay(100)

                                if (it.topics.isNotEmpty()) {
                                    val isTipAllowed = SingleCoterieCache.getSingleCoterieInfo(feedPageParam.identifier)?.tip_allowed ?: true
                                    // Feed topics get only the whole flag and the tip setting;
                                    // they are not marked as previews.
                                    it.topics.forEach {
                                        it.wholeLabel = whole
                                        if (!isTipAllowed) {
                                            it.sum_tip_outcome = -1
                                        }
                                    }
                                }

                                multiTypeAdapter?.loadTopics(page, it.topics, label?.isWholeLabel(pinnedLabels) ?: false)

                                onLoadMoreFlag(it.meta.more)

                                //加载更多
                                page++

                                isLoadingPage = false
                            }
                        }, Consumer {
                            hidePlaceHolder()
                            isLoadingPage = false
                        })

                compositeDisposable.bindToFragmentLifecycle(this)
            }

            TopicPageType.NOTICES_TOPIC -> {

                // Notices use the partition form of the call only when partitionId has text.
                val compositeObservable: Single<SpaceTopicResponse> = if (partitionId.isNullOrBlank()) {
                    topicsViewModel.fetchNotices(page = page, spaceIdentifier = feedPageParam.identifier)
                } else {
                    topicsViewModel.fetchNotices(page = page, spaceIdentifier = feedPageParam.identifier, partitionId = partitionId)
                }

                val compositeDisposable = compositeObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
                        .doFinally { refresh?.isRefreshing = false }
                        .subscribe(Consumer {
                            // Notice rows are never loaded as the whole label.
                            multiTypeAdapter?.loadTopics(page, it.topics, false)

                            page++

                            isLoadingPage = false

                            onLoadMoreFlag(it.meta.more)

                        }, Consumer {
                            placeHolderView?.setGone(false)
                            isLoadingPage = false
                        })
                compositeDisposable.bindToFragmentLifecycle(this)

            }
            else -> {}
        }
    }

    /**
     * Without view permission the list is cleared and the loading flag reset, and callers return
     * before any network call.
     */
    private fun checkViewPermission(): Boolean {
        val hasViewPermission = feedPageParam.hasViewPermission
        if (!hasViewPermission) {
            multiTypeAdapter?.removeAllData()
            isLoadingPage = false
        }
        return hasViewPermission
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun labelVideoResumeEvent(labelMarker: LabelMarker) {
        // Only a visible page reacts, after 800 ms and only if its list still exists.
        launch {
            if (userVisibleHint) {
                delay(800)
                if (topicsRecyclerView != null) {
                    topicsAdapter?.attach(topicsRecyclerView)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperationEvent(event: TopicAction) {
        Log.d("MyEventBus", "${TopicsFragment::class.java.name} TopicOperationEvent $event ${this} ${event.operation.name}")

        // The adapter also learns whether the selected tab's pos is 1.
        topicsAdapter?.handleOperation(event, tabs[feedPageParam.tabPos].pos == 1)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        topicsAdapter?.feedAudio(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(item: AudioSpeedEvent) {
        multiTypeAdapter?.updatePositionAudioSpeed(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicPublishEvent(item: TopicIdentifierHolder) {

        // Publishes for other spaces are ignored. Only the first tab handles them, and the adapter
        // is told whether this is the notices page.
        if (item.identifier != coterie?.identifier) {
            return
        }

        when (feedPageParam.tabPos) {
            0 ->
                topicsAdapter?.handlePublish(
                        item,
                        topicPageType == TopicPageType.NOTICES_TOPIC
                )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceMeUpdateEvent(item: UserInfoHolder) {
        multiTypeAdapter?.updateUserInfo(item.userInfo)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchScoreEvent(item: RemarkPunchEvent) {
        Log.d("MyEventBus", "${TopicsFragment::class.java.name} FinishPunchScoreEvent $item")
        // ADD adds a remark to the topic and UPDATE replaces one; other types change nothing.
        when (item.punchScoreType) {
            PunchScoreType.ADD ->
                multiTypeAdapter?.addPunchScore(item.remarkModel, item.topicId)
            PunchScoreType.UPDATE ->
                multiTypeAdapter?.updatePunchScore(item.remarkModel, item.topicId)
            else -> {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchNoteEvent(item: TopicEvent) {
        Log.d("MyEventBus", "${TopicsFragment::class.java.name} FinishPunchNoteEvent $item")
        // Replaces the matching topic with the updated one from the event.
        multiTypeAdapter?.updateTopic(item.topic)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun restartPunchEvent(item: PunchTopicOnlyEvent) {
        Log.d("MyEventBus", "${TopicsFragment::class.java.name} RestartPunchEvent $item")
        multiTypeAdapter?.updateTopic(item.topic)
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * Unlike onRefresh2, this keeps the current page and always uses requestTopicsByType, even
     * when a preview is set.
     */
    override fun lazyLoad() {
        isLoadingPage = true
        requestTopicsByType()
    }

    override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(view, dx, dy)
        // Only real vertical movement re-attaches the adapter; dy of 0 is ignored.
        if (view != null && dy != 0) {
            topicsAdapter?.attach(view)
        }
    }

    override fun onScrollStateChanged(newState: Int) {
        super.onScrollStateChanged(newState)
        logDebug("doOnScrollStateChanged", "TopicFragment")
        // Passes every scroll state on to the adapter.
        topicsAdapter?.onScrollStateChanged(newState)
    }


    /**
     * Save data on configuration changed.
     */

    override fun onSaveInstanceState(outState: Bundle) {

        // Keys must match those read in onViewCreated. Pinned labels are saved only when the list
        // object is Serializable; otherwise null is stored.
        outState.putSerializable("save_coterie", coterie)
        outState.putSerializable("save_pinned_labels", pinnedLabels as? Serializable)
        outState.putSerializable("save_label", label)

        super.onSaveInstanceState(outState)

        Log.d("fragment", "TopicsFragment onSaveInstanceState")
    }

}

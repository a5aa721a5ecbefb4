/*
 * Drives one space's feed screen. The header is bound from CoterieDetailResponse, a MoreAdapter
 * header list holds rows that are added, replaced and removed by type, and a view pager of topic
 * pages is created once the first detail reaches the view. Details come in three ways: from the
 * cache on create, from the cache's observable through StateConsumer, and from refreshDetail calls
 * set off by pull-to-refresh, sign-in, payment and EventBus events. Header-list order is kept by
 * hand: notices at index 0, the punch activity right after them, and upload progress inserted at
 * 0. A refresh asked for while the app bar is collapsed waits until the bar is expanded again.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.CoterieAction
import com.renrorel.german.CoterieState
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.SignInMsg
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.deleteNotice
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.Notices
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.UploadProgress
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.model.vo.Tab
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.SpaceActivityRequest
import com.renrorel.german.sendSignIn
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.home.DefaultOpenSelectState
import com.renrorel.german.ui.home.OpenSelectState
import com.renrorel.german.ui.home.config.vo.getSortPatterns
import com.renrorel.german.ui.home.coterie.IdentifiedTopic
import com.renrorel.german.ui.home.coterie.LabelList
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.TopicRecord
import com.renrorel.german.ui.home.coterie.feed.adapter.FeedPagerAdapter
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.live.CoterieLiveViewHolder
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicSelectEvent
import com.renrorel.german.ui.home.coterie.setting.IdentifierEvent
import com.renrorel.german.ui.home.coterie.setting.IdentifierLabel
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.utils.AppBarStateChangeListener
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.AvatarsView
import com.renrorel.german.widget.DESView
import com.renrorel.german.widget.FloatDESView
import com.renrorel.german.widget.card.NoticePinHolder
import com.renrorel.german.widget.card.PunchFeedViewHolder
import com.renrorel.german.widget.card.SettingGuideViewHolder
import com.renrorel.german.widget.card.UploadProgressHolder
import com.renrorel.german.widget.childspace.ChildSpaceHolder
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.PayDialog
import com.renrorel.german.widget.dialog.signin.SignInViewModel
import com.renrorel.german.widget.loading.AnnoyingRefresh
import com.renrorel.german.widget.loading.RefreshCoterieEvent
import com.renrorel.german.widget.loading.ScrollLoadingEvent
import com.renrorel.german.wxapi.PayResultEvent
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * A space's feed for its members (one per space, in CoterieWrapFragment or NewCoterieActivity): the
 * space's header (name, member badge and level, members), above the topics the header list holds
 * notices, the punch activity, child spaces, the setting guide and the upload in progress; below,
 * the topic pages by label and sort. Kept in step with the coterie cache and the topic / punch /
 * upload events.
 */
class CoterieFragment : AppBaseFragment(), DESView.SortChangeListener, FloatDESView.OnSortChangeListener,
    CoroutineScope {

    /**
     * Parent job for coroutines launched here; onDestroy cancels it, which stops the toolbar-icon
     * load and any pending app-bar expand.
     */
    private val job = Job()
    /**
     * Coroutines run on the main dispatcher, so launched blocks may touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val args by navArgs<CoterieFragmentArgs>()

    @get:JvmName("coterieValue")
    var coterie: Coterie = Coterie()
        /**
         * Only this fragment assigns the space: onCreate from the navigation arguments, and
         * updateCoterie later on.
         */
        private set

    /**
     * Every identifier read goes through the current coterie, so after updateCoterie the event
     * filters and cache lookups use the new space's identifier.
     */
    val identifier: String get() = coterie.identifier

    /**
     * Renamed on the JVM for the same reason as coterie, because getCoterieId() is declared below.
     */
    @get:JvmName("coterieIdValue")
    val coterieId: String get() = identifier

    val coterieName: String get() = coterie.name

    /**
     * The space's detail; a new one brings its space into the header.
     */
    var detailResponse: CoterieDetailResponse? by DetailObservable(null, this)

    val coterieDetail: CoterieDetailResponse? get() = detailResponse

    /**
     * The header list (notices, punch activity, child spaces, guide, upload, live); the other
     * names are the helpers' names for the same list.
     */
    val feedAdapter = MoreAdapter()
    val adapter: MoreAdapter get() = feedAdapter

    /**
     * Renamed on the JVM so it does not clash with getUploadAdapter() below.
     */
    @get:JvmName("uploadAdapterValue")
    val uploadAdapter: MoreAdapter get() = feedAdapter

    /**
     * Refilled in place (clear, then addAll), never replaced, because this same list object is
     * handed to DESView in setupPager.
     */
    val labels = mutableListOf<Label>()

    /**
     * Scoped to this fragment, unlike NewHomeViewModel in syncCoterie, which is fetched from the
     * activity.
     */
    val coterieViewModel: CoterieViewModel by lazy { ViewModelProviders.of(this).get(CoterieViewModel::class.java) }

    val viewModel: PermissionsViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory()).get(PermissionsViewModel::class.java)
    }

    val mSignInModel: SignInViewModel by lazy { ViewModelProviders.of(this).get(SignInViewModel::class.java) }

    val mTopicEditorRepository = TopicEditorRepository()

    private val topicViewModel: TopicViewModel by lazy {
        ViewModelProviders.of(this, TopicViewModel.TopicViewModelFactory()).get(TopicViewModel::class.java)
    }

    /**
     * Created on first use and then reused for every later show.
     */
    val menuDialog: ListDialog by lazy { ListDialog.create() }

    var payDialog: PayDialog? = null

    private var avatarOffset = 0
    private var themeApplied = false
    private var avatarShown = false
    /**
     * Set by a RefreshCoterieEvent for this space and cleared again by setRefreshEnabled.
     */
    private var clickHomeTab = false
    /**
     * A refresh that is waiting for the app bar to expand; onAppBarStateChanged runs it, and
     * topicsArriveTop keeps asking the bar to open while it is set.
     */
    private var refreshPending = false
    /**
     * Starts at EXPANDED, so a RefreshCoterieEvent that arrives before any app-bar callback
     * refreshes at once instead of waiting.
     */
    private var appBarState: AppBarStateChangeListener.State? = AppBarStateChangeListener.State.EXPANDED
    /**
     * Handed out mutable through getVisitedPages; the helpers fill and read it.
     */
    private val visitedPages = mutableSetOf<Int>()

    companion object {
        fun newInstance(): CoterieFragment = CoterieFragment()

        fun getFeedAdapter(fragment: CoterieFragment): MoreAdapter = fragment.feedAdapter

        fun getCoterieId(fragment: CoterieFragment): String = fragment.identifier

        fun getCurrentSpace(fragment: CoterieFragment): Coterie = fragment.coterie
    }

    override fun getRegisterType(): Register = Register.CD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The space from the navigation arguments must be set first, because identifier on the
        // next line reads it.
        coterie = args.coterie
        // Goes through the delegate with whatever the cache holds for this space, possibly null.
        detailResponse = SingleCoterieCache.getCoterie(identifier)
        // The sign-in's answer goes to the dialog queues; the space is read again, so the member counts as signed in
        mSignInModel.signInLiveData.observe(this, Observer {
            // A detail without a member sends an empty string as the member id.
            sendSignIn(SignInMsg(identifier, detailResponse?.me?.id ?: "", it))
            refreshCoterie()
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_coterie, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on the main dispatcher under job, so it stops when the fragment is destroyed.
        launch { initToolbarIcons() }
        setupHeaderList(view)
        view.findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(AppBarListener(this))
        view.findViewById<AnnoyingRefresh>(R.id.refresh).setOnRefreshListener(object : AnnoyingRefresh.RefreshListener {
            override fun onRefresh() {
                refreshCoterie()
            }
        })
        view.findViewById<AvatarsView>(R.id.usersLayout).setOnClickListener(MembersClickListener(this))
        view.findViewById<View>(R.id.action_back).setOnClickListener(OpenDrawerClickListener.instance)
        // Each cache change for this space becomes a CoterieSync state for StateConsumer. The
        // empty handler swallows errors, and the subscription ends with the fragment's lifecycle.
        SingleCoterieCache.observeCoterie(identifier)
            .map { CoterieState(CoterieAction.CoterieSync(identifier, it), it) }
            .subscribe(StateConsumer(this), {})
            .bindToFragmentLifecycle(this)
        // Passes false, so even the cached detail sets off a punch-activity request; the refresh
        // below then asks for a fresh detail.
        detailResponse?.let { syncCoterie(it, false) }
        refreshCoterie()
    }

    private fun setupHeaderList(view: View) {
        // One map of injected values is shared by every holder registered with it.
        val inject = mapOf<String, Any>("identifier" to identifier, "clickAble" to true, "fromAreaFeed" to false)
        feedAdapter.register(NoticePinHolder::class.java, null, inject)
        feedAdapter.register(PunchFeedViewHolder::class.java, ItemClickHandler(this), inject)
        feedAdapter.register(ChildSpaceHolder::class.java, null, inject)
        feedAdapter.register(SettingGuideViewHolder::class.java, GuideClickListener(this), inject)
        // The upload row is registered by its layout, with a click listener and no injected
        // values.
        feedAdapter.register(RegisterItem(R.layout.layout_view_topic_upload, UploadProgressHolder::class.java, UploadItemClickListener(this)))
        feedAdapter.register(CoterieLiveViewHolder::class.java, CardClickListener(this), inject)
        feedAdapter.attachTo(view.findViewById<RecyclerView>(R.id.recyclerView))
    }

    private fun setupPager(view: View) {
        val pager = view.findViewById<TopicViewPager>(R.id.feedsViewPager)
        val sortPatterns = getSortPatterns()
        // Picks the sort whose key matches the space's sort_pattern; with no match indexOfFirst
        // returns -1, which coerceAtLeast turns into 0. Example: patterns [a, b, c] with
        // sort_pattern b give index 1.
        val sortIndex = sortPatterns.indexOfFirst { it.pattern_key == coterie.sort_pattern }.coerceAtLeast(0)
        // An empty pattern list leaves the key empty.
        val sortKey = sortPatterns.getOrNull(sortIndex)?.pattern_key ?: ""
        // The pager gets the default tabs and a page parameter that carries the space's preview
        // flag and the chosen sort key.
        pager.adapter = FeedPagerAdapter(childFragmentManager, Tab.createDefaultTabs(), FeedPageParam(identifier, coterie.preview, null, 0, 0, sortKey))
        view.findViewById<DESView>(R.id.desView).setupWithLabels(pager, labels, true, this, sortIndex, sortPatterns)
    }

    /**
     * A new detail of this space: the header, the member parts, the header list's items.
     */
    fun syncCoterie(response: CoterieDetailResponse, fromCache: Boolean) {
        // A reference comparison: the delegate is written only when a different response object
        // comes in.
        if (response !== detailResponse) detailResponse = response
        // Before the view exists only detailResponse is kept; onViewCreated calls this again with
        // the stored detail.
        val view = view ?: return
        bindHeader(view, response)
        // Only fresh details reload the punch activity, and callers passing fromCache true skip
        // that request.
        if (!fromCache) loadPunchActivity()
        // Old notices are removed before the new ones are added, so there is never more than one
        // Notices row; with no notices, the row stays removed.
        feedAdapter.list.filterIsInstance<Notices>().forEach { feedAdapter.removeData(it) }
        response.notice_topics?.takeIf { it.isNotEmpty() }?.let {
            // Index 0 keeps notices first, ahead of the punch row that showPunchActivity places
            // after them.
            feedAdapter.loadData(0, Notices(it, true, response.notice_topics_count))
        }
        labels.clear()
        labels.addAll(response.pinned_labels)
        // The home screen's course and goods tabs follow the space shown
        if (ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java).currentCoterie.value?.identifier == identifier) {
            EventBus.getDefault().post(OpenSelectState(response.course_enabled, false))
            EventBus.getDefault().post(DefaultOpenSelectState(response.open_good_things))
        }
        // the topic pages read the space from the cache, which holds it from here on
        if (view.findViewById<TopicViewPager>(R.id.feedsViewPager).adapter == null) setupPager(view)
    }

    /**
     * The member's own parts of the detail changed (role, level, expiry).
     */
    fun updateMe(response: CoterieDetailResponse) {
        // Rebinds only the header, while notices, labels and the punch row stay as they are.
        detailResponse = response
        view?.let { bindHeader(it, response) }
    }

    fun updateCoterie(space: Coterie) {
        // Only the name is redrawn here; the icon and description keep the previous detail until
        // the next bindHeader.
        coterie = space
        view?.findViewById<AppCompatTextView>(R.id.spaceName)?.text = space.name
    }

    private fun bindHeader(view: View, response: CoterieDetailResponse) {
        // A detail without a space falls back to the current coterie for the name, description and
        // icons.
        val space = response.space ?: coterie
        view.findViewById<AppCompatTextView>(R.id.spaceName).text = space.name
        view.findViewById<AppCompatTextView>(R.id.spaceInfo).text = space.formatDescription()
        // The same icon URL fills both the header icon and the toolbar avatar.
        Glide.with(this).load(space.icon?.url).into(view.findViewById<AppCompatImageView>(R.id.icon))
        Glide.with(this).load(space.icon?.url).into(view.findViewById<AppCompatImageView>(R.id.action_avatar))
        // With no member in the detail, the nickname, level, sign-in click and badges are left as
        // they were.
        response.me?.let { me ->
            view.findViewById<AppCompatTextView>(R.id.vipTitle).text = me.nickname
            // A negative level leaves the title blank, and level 3 shows "Lv.3".
            view.findViewById<AppCompatTextView>(R.id.levelTitle).text = if (me.level >= 0) "Lv.${me.level}" else ""
            // the level badge is the member's sign-in entry (My level once signed in today)
            view.findViewById<View>(R.id.levelTitle).setOnClickListener(SignInClickListener(me, this, Ref.IntRef(), response))
            // Both badge runnables are posted, so they run later on the main thread, after this
            // binding has finished.
            view.post(VipBadgeRunnable(this))
            view.post(VipBadgeRunnable2(me, this, response))
        }
    }

    private fun loadPunchActivity() {
        // The empty error handler means a failed request leaves the current punch row in place.
        RxTransformers.handleResponse(SpaceActivityRequest.fetchSpaceActivity(identifier))
            .compose(RxTransformers.defaultTransformer<SpaceActivity>())
            .subscribe({ showPunchActivity(it) }, {})
            .bindToFragmentLifecycle(this)
    }

    private fun showPunchActivity(activity: SpaceActivity?) {
        // Any previous activity row is removed first, so at most one exists, and a null activity
        // leaves none.
        feedAdapter.list.filterIsInstance<SpaceActivity>().forEach { feedAdapter.removeData(it) }
        if (activity != null) {
            // The row goes right after a Notices row at the top, or first otherwise. Example:
            // [Notices, Guide] gives index 1.
            val index = if (feedAdapter.list.firstOrNull() is Notices) 1 else 0
            feedAdapter.loadData(index, activity)
        }
    }

    /**
     * Reads the space again (pull to refresh, an event): the header and the current topic page.
     */
    fun refreshCoterie() {
        val refresh = view?.findViewById<AnnoyingRefresh>(R.id.refresh)
        // When the answer arrives, the callback re-syncs with fromCache false (so the punch row
        // reloads), stops the spinner, then sends the current topic page to the top.
        coterieViewModel.refreshDetail(identifier) {
            syncCoterie(it, false)
            refresh?.setRefreshing(false)
            refreshTopics()
        }
    }

    fun refreshMemberList() {
        refreshCoterie()
    }

    private fun refreshTopics() {
        // Returns quietly when the view is gone, and a primary page that is not a TopicsFragment
        // is left alone.
        val pager = view?.findViewById<TopicViewPager>(R.id.feedsViewPager) ?: return
        (pager.adapter as? FeedPagerAdapter)?.primaryFragment?.let { (it as? TopicsFragment)?.scrollToTop() }
    }

    override fun onSortChanged(qureySearch: Boolean) {
        val view = view ?: return
        val float = view.findViewById<FloatDESView>(R.id.floatDesView)
        // The sort bar on screen supplies the key: the floating one when it is visible, otherwise
        // the header's DESView.
        val key = if (float.visibility == View.VISIBLE) float.selectedKey else view.findViewById<DESView>(R.id.desView).selectedKey
        // Every attached topic page fragment gets the key, each with label index 0.
        childFragmentManager.fragments.filterIsInstance<TopicsFragment>().forEach { it.selectLabel(0, key) }
    }

    // ---- what the helpers (AppBarListener, the click listeners, the runnables) use

    fun getCoterie(): Coterie = coterie

    fun getCoterieId(): String = identifier

    fun getUploadAdapter(): MoreAdapter = feedAdapter

    @JvmName("topicViewModelOf")
    fun getTopicViewModel(): TopicViewModel = topicViewModel

    fun getAvatarOffset(): Int = avatarOffset

    fun setAvatarOffset(offset: Int) {
        avatarOffset = offset
    }

    fun isThemeApplied(): Boolean = themeApplied

    fun setThemeApplied(applied: Boolean) {
        themeApplied = applied
    }

    fun isAvatarShown(): Boolean = avatarShown

    fun setAvatarShown(shown: Boolean) {
        avatarShown = shown
    }

    fun getVisitedPages(): MutableSet<Int> = visitedPages

    fun createThemeDrawable(colors: IntArray): Drawable = createGradientDrawable(colors)

    fun onAppBarStateChanged(state: AppBarStateChangeListener.State?) {
        appBarState = state
        // A waiting refresh runs on the first change to EXPANDED and is cleared first, so it runs
        // only once.
        if (refreshPending && state == AppBarStateChangeListener.State.EXPANDED) {
            refreshPending = false
            refreshCoterie()
        }
    }

    /**
     * The home tab was tapped again while showing this space: the list goes up and reloads.
     */
    fun hasClickHomeTab(): Boolean = clickHomeTab

    fun setRefreshEnabled(enabled: Boolean) {
        // Also clears clickHomeTab, so the re-tap flag lasts only until the next enable or
        // disable.
        clickHomeTab = false
        view?.findViewById<AnnoyingRefresh>(R.id.refresh)?.isEnabled = enabled
    }

    fun setPaid(paid: Boolean) {
        // Changes only the detail held in memory and redraws nothing; with no detail or no member
        // it does nothing.
        detailResponse?.me?.expired = !paid
    }

    override fun showLoading(show: Boolean) {
        loading(show)
    }

    /**
     * Null when the fragment's view is not created.
     */
    fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    fun shareLinkFollowUp(url: String, data: Any) {
        showLoading(false)
    }

    override fun onDestroy() {
        // Cancelling the job stops coroutines still running, such as the delayed expand in
        // topicsArriveTop.
        job.cancel()
        super.onDestroy()
    }

    // ---- events

    @Subscribe
    fun toastEvent(event: PunchMessageEvent) {
        // No threadMode is given, so EventBus calls this on the posting thread.
        ToastUtils.show(event.msg)
    }

    /**
     * A renewal paid through WeChat.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySucceed(event: PayResultEvent) {
        if (event.isSuccess) refreshCoterie()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(task: UploadTask) {
        // Uploads for other spaces are ignored, so each fragment tracks only its own.
        if (task.identifier != identifier) return
        // This is -1 when no progress row is shown.
        val index = feedAdapter.list.indexOfFirst { it is UploadProgress }
        when (task.upload) {
            UpLoad.succeed -> {
                // A finished upload removes its progress row and sends the topic page to the top.
                if (index >= 0) feedAdapter.removeData(index)
                refreshTopics()
            }
            else -> {
                // Any state other than success shows progress, and the flag is false only for a
                // failed upload. Example: a failed upload at 40 gives UploadProgress(false, 40).
                val progress = UploadProgress(task.upload != UpLoad.failed, task.progress)
                // Replaces the existing row in place, or inserts a new one at the top.
                if (index >= 0) feedAdapter.replaceData(index, progress) else feedAdapter.loadData(0, progress)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeToPayCoterieEvent(event: IdentifierEvent) {
        // Like the other space events below, only events for this space start a refresh.
        if (event.identifier == identifier) refreshCoterie()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        if (event.identifier == identifier) refreshCoterie()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchTopicSelectEvent) {
        // Punch events reload only the punch row, not the whole detail.
        if (event.identifier == identifier) loadPunchActivity()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeDeleteEvent(event: IdentifiedTopic) {
        // The notice is removed from the header list directly, with no server request.
        if (event.identifier == identifier) feedAdapter.deleteNotice(event.topic)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeUpdateEvent(event: TopicRecord) {
        if (event.identifier == identifier) refreshCoterie()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchEvent(event: PunchTopicEvent) {
        if (event.identifier == identifier) loadPunchActivity()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        if (event.identifier == identifier) loadPunchActivity()
    }

    /**
     * A topic of this space pinned or unpinned: its notice goes first in the header's notices, or
     * leaves them. The cards follow their other actions themselves (TopicsAdapter.onTopicAction).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateNotice(event: TopicAction) {
        // Topics from other spaces, or with no space, are ignored.
        if (event.topic.space?.identifier != identifier) return
        val old = feedAdapter.list.filterIsInstance<Notices>().firstOrNull()
        // Notices that EventNoticeMatcher matches for this event are dropped first, and the rest
        // keep their order.
        val others = old?.notices.orEmpty().filterNot(EventNoticeMatcher(event))
        // Pinning puts the topic at the front; any other operation returns before the header list
        // is touched.
        val notices = when (event.operation) {
            TopicOperation.SET_NOTICE -> listOf(event.topic.format()) + others
            TopicOperation.CANCEL_NOTICE -> others
            else -> return
        }
        old?.let { feedAdapter.removeData(it) }
        // The count moves by the change in list size. Example: an old count of 5 with 2 shown,
        // then a new pin, gives 3 notices, so 5 + 3 - 2 = 6. With no old row the count equals the
        // new size, and an empty result adds no row.
        if (notices.isNotEmpty()) feedAdapter.loadData(0, Notices(notices, true, (old?.count ?: 0) + notices.size - (old?.notices?.size ?: 0)))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(event: LabelList) {
        // A null label list leaves the current labels as they are.
        event.labels?.let {
            labels.clear()
            labels.addAll(it)
        }
    }

    /**
     * The space's tab tapped again: up to the top, then a reload once the header is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCoterie(event: RefreshCoterieEvent) {
        if (event.identifier != identifier) return
        // Set first, so the helpers can tell that this refresh came from a re-tap of the home tab.
        clickHomeTab = true
        // With the bar open the refresh runs now. Otherwise it waits in refreshPending while the
        // bar expands with animation, and onAppBarStateChanged runs it once EXPANDED arrives.
        if (appBarState == AppBarStateChangeListener.State.EXPANDED) {
            refreshCoterie()
        } else {
            refreshPending = true
            view?.findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true, true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicsArriveTop(event: ScrollLoadingEvent) {
        // Only while a re-tap refresh is still waiting; the expand request is sent again after the
        // delay, in a coroutine under job.
        if (refreshPending) {
            launch {
                delay(50)
                view?.findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true, true)
            }
        }
    }
}

/*
 * Shows a read-only preview of a space before the user has entered it. The preview has a themed
 * header, a feed list and a ViewPager of topic pages. The space detail arrives through navigation
 * args in onCreate and is cached. onActivityCreated then builds the views from it: setupHeader
 * fills the header, picks the preview mode, builds the topic pager through initFeedViewPager and
 * pushes a join-button state into the shared companion subject, which onCreate forwards to
 * NewCoteriePreviewActivity.joinUISubject. Pull-to-refresh re-fetches the detail through
 * CoterieViewModel and rebuilds the feed in refreshCoterieData. EventBus events ask for refreshes,
 * and refreshPending together with appBarState sequence three steps: scroll topics to top, expand
 * the app bar, then auto-refresh. identifier must be set in onCreate before any setup step reads
 * it.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DecodeFormat
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as SpaceStore
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.common.event.Register
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter as CoterieDetailCache
import com.renrorel.german.extension.addFirstItem as addHeaderItem
import com.renrorel.german.extension.withIdentifier as adaptToSpace
import com.renrorel.german.extension.replaceStatusBarMarginTop as applyStatusBarMarginTop
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.color as colorOf
import com.renrorel.german.extension.TimeFormatUtils.daysBetween as daysSince
import com.renrorel.german.extension.dp2px as dip2px
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as drawableOf
import com.renrorel.german.extension.addFirstItem as insertItem
import com.renrorel.german.extension.string as outerString
import com.renrorel.german.extension.glideThumb
import com.renrorel.german.extension.color as resColor
import com.renrorel.german.extension.string as resString
import com.renrorel.german.utils.screenHeight
import com.renrorel.german.extension.setPunchActivity
import com.renrorel.german.extension.isVisibility as visibleOrGone
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Line
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.Notices
import com.renrorel.german.model.Role
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.UserRole
import com.renrorel.german.model.UserStatus
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.model.vo.ChildSpace
import com.renrorel.german.model.vo.Tab
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.handleResponse as handleSpaceError
import com.renrorel.german.network.ioToMainTransformer as ioMain
import com.renrorel.german.network.repository.BehaviorShareHelper
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher as ShareProxy
import com.renrorel.german.store.MinimizedLiveStore as LiveCardStore
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.config.HomeConfig
import com.renrorel.german.ui.home.config.vo.SortPattern
import com.renrorel.german.ui.home.config.vo.getSortPatterns as defaultConfig
import com.renrorel.german.ui.home.coterie.feed.adapter.FeedPagerAdapter
import com.renrorel.german.ui.home.coterie.feed.behaviour.TabBehaviour
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.live.CoterieLiveViewHolder as LiveCardHolder
import com.renrorel.german.ui.home.coterie.live.LiveListActivity
import com.renrorel.german.ui.home.coterie.live.LiveViewModel as LiveListViewModel
import com.renrorel.german.ui.home.coterie.live.data.Public
import com.renrorel.german.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.utils.AppBarStateChangeListener
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.compressBitmapToBytes as compressBitmap
import com.renrorel.german.utils.isSingleSpaceApp
import com.renrorel.german.utils.logDebug as logi
import com.renrorel.german.utils.openSpace
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.utils.redirectToLoginIfNeeded as startLoginIfNeeded
import com.renrorel.german.widget.DESView
import com.renrorel.german.widget.FloatDESView
import com.renrorel.german.widget.FlowLayoutManager
import com.renrorel.german.widget.ShareTopicDialog as ShareDialog
import com.renrorel.german.widget.card.IndicatorLabelHolder as LabelIndicatorHolder
import com.renrorel.german.widget.card.MenuFeedCard as MenuItemHolder
import com.renrorel.german.widget.card.NoticePinHolder as NoticesHolder
import com.renrorel.german.widget.card.TopicSpaceHolder as OuterScrollHolder
import com.renrorel.german.widget.card.PreViewNull
import com.renrorel.german.widget.card.InfoTextHolder as PreviewLoadMoreHolder
import com.renrorel.german.widget.card.PreviewNullHolder
import com.renrorel.german.widget.card.PunchFeedViewHolder as SpaceCardHolder
import com.renrorel.german.widget.childspace.ChildSpaceHolder
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.dialog.PayDialog
import com.bumptech.glide.Glide as GlideApp
import com.renrorel.german.widget.loading.AnnoyingRefresh
import com.renrorel.german.widget.loading.ScrollLoadingEvent as TopicsArriveTopEvent
import com.renrorel.german.widget.loading.mockDownMove as autoRefresh
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.ref.WeakReference
import java.util.HashSet
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_coterie_preview.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.werb.glideman.CircleBorderTransformation
import com.renrorel.german.model.title
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine
import com.renrorel.german.widget.loading.RefreshCoterieEvent as SpaceRenterEvent

/**
 * 任意一个加入方式的预览页
 */
class CoteriePreviewFragment : AppBaseFragment(), DESView.SortChangeListener,
    FloatDESView.OnSortChangeListener, ShareDialog.ShareGroupFilter.ShareItemClickListener, CoroutineScope {

    /**
     * Parent of every coroutine started through this CoroutineScope. onDestroyView cancels only
     * its children, so the scope stays usable if the view is created again.
     */
    private val job = Job()
    /**
     * A launch with no dispatcher runs on the main thread under job, so stopRefresh and
     * loadPunchActivity can touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Scoped to this fragment. loadLiveEntry fills liveEntry, which observeLive turns into the
     * live button and the live banner.
     */
    private val liveListViewModel by lazy {
        ViewModelProvider(this).get(LiveListViewModel::class.java)
    }

    private var logTag = "CoteriePreviewFragment"
    /**
     * Supplies the space detail, the preview flag and the inviter id.
     */
    private val args by navArgs<CoteriePreviewFragmentArgs>()
    /**
     * Assigned in onCreate only when the args carry a space identifier. Every setup step, request
     * and click handler below reads it.
     */
    private lateinit var identifier: String
    /**
     * Replaced by pull-to-refresh results and by SpaceRenterEvent, which reloads it from
     * SpaceStore. Each replacement is followed by a header rebuild.
     */
    internal var coterieDetail: CoterieDetailResponse? = null
    private var isPreviewMode = false

    /**
     * Read from the args only on first access.
     */
    private val inviterId by lazy {
        args.getInviterId()
    }

    private var topicViewModel: TopicViewModel? = null
    /**
     * Built once by showMoreDialog on the first tap of the more button, then shown again on later
     * taps.
     */
    private var moreDialog: ListDialog? = null
    private var selectedKey = ""
    /**
     * Holds the space's preview value, which is one of the strings "all", "top10" or "null"; the
     * last is a string literal, not Kotlin null. It decides the live-button target, whether tabs
     * can be swiped and whether labels are shown. The default "null" applies until setupHeader
     * copies the real value.
     */
    internal var previewMode: String = "null"
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var payDialog: PayDialog? = null
    /**
     * Compressed screenshot captured once by dealRecyclerViewTranslate and sent as the image of
     * the WeChat mini-program share. setupHeader starts the capture only while this is still null.
     */
    private var shareImage: ByteArray? = null
    private var inviterCache = ""
    private var hasChildSpace = false
    private val tabs = Tab.defaultTabs()
    /**
     * Position of the selected label. onSortChanged passes it to every TopicsFragment, and
     * setupLabelsAdapter uses it to preselect a label.
     */
    private var labelIndex = 0
    private var spaceNameText = ""
    /**
     * Written by AppBarListener on every state change. isAppBarExpanded compares it with EXPANDED.
     */
    var appBarState: AppBarStateChangeListener.State = AppBarStateChangeListener.State.EXPANDED
    /**
     * Sort options shown by desView and floatDesView. Each pager is built with the one at
     * sortIndex.
     */
    private var sortPatterns: List<SortPattern> = mutableListOf()

    /**
     * Backing list of labelAdapter. For admins and co-admins it ends with an extra label of type
     * invalid, and labelItemListener treats that label as the label-settings entry.
     */
    private val labels = mutableListOf<Label>()
    private val labelAdapter = MoreAdapter()
    private val feedAdapter = MoreAdapter()

    /**
     * Used only by onRefresh, to re-fetch the space detail.
     */
    private val coterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    private var shareDialog: ShareDialog? = null

    /**
     * Rebuilt on every initFeedViewPager call and registered as a page-change listener.
     * onDestroyView unregisters the current instance.
     */
    private var feedBehaviour: TabBehaviour? = null
    var isLoading: Boolean = false
    var currentTabIndex: Int = 0
    /** How far the toolbar avatar slides in when the header collapses (measured on the first scroll; 0 until then). */
    var currentPosition: Int = 0
    /**
     * True while a requested refresh is waiting for the topics to reach the top or the app bar to
     * expand. AppBarListener clears it and runs the refresh once the bar reports EXPANDED.
     */
    internal var refreshPending: Boolean = false
    private var isFirstVisible = true
    private var isFirstLoad = true

    override fun getRegisterType(): Register = Register.CD

    fun updateLabelIndex(labelIndex: Int) {
        this.labelIndex = labelIndex
    }

    fun getFeedAdapter(): MoreAdapter {
        return feedAdapter
    }

    /**
     * Reads the args, caches the detail, queues the notices header into feedAdapter before the
     * view exists, and wires the join-UI stream. The feed items added here appear once
     * setupFeedPager attaches the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The args are read only when the fragment has an arguments bundle. Without one,
        // coterieDetail stays null and identifier is never assigned.
        arguments?.let {
            coterieDetail = args.getCoterieDetail()
            isPreviewMode = args.getIsPreviewMode()
            // A null or zero partitions_count gives false. For example, 3 gives true.
            hasChildSpace = coterieDetail?.partitions_count?.let { count -> count > 0 } ?: false
            logi("childspace", " hasChildSpace $hasChildSpace")
        }
        coterieDetail?.let { model ->
            val spaceIdentifier = model.space?.identifier ?: ""
            // When the space or its identifier is missing, the detail is cached under an empty
            // key.
            CoterieDetailCache.saveCoterieDetail(spaceIdentifier, model)
            // 先显示公告话题
            showNotices(model)
        }
        // identifier is set only here. The subscription forwards every JoinUI value that
        // setupJoinState emits to the activity's subject, and it is tied to this fragment's
        // lifecycle.
        coterieDetail?.space?.identifier?.let {
            identifier = it
            // subject lives in the companion object, so every fragment instance shares it. Each
            // live subscription forwards every emission.
            subject.subscribe(NewCoteriePreviewActivity.joinUISubject::onNext)
                .bindToFragmentLifecycle(this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.activity_coterie_preview, container, false)
    }

    /**
     * The setup order matters. setupHeader adds header items and builds the pager before
     * setupFeedPager registers the holders and attaches feedAdapter. observeLive runs last, so
     * live results always find the adapter attached.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Pads the toolbar and pushes the refresh layout down by the status-bar height, because
        // the content draws under the status bar.
        requireActivity().applyStatusBarPadding(toolbar)
        requireActivity().applyStatusBarMarginTop(refresh)
        topicViewModel = ViewModelProviders.of(this, TopicViewModel.Factory()).get(TopicViewModel::class.java)
        setupClicks()
        setupSpace()
        setupHeader()
        setupFeedPager()
        setupLabelRecycler()
        setupRefresh()
        observeLive()

        // showChildSpace inserts its item at the top of the feed. The live entry result arrives
        // later through observeLive.
        coterieDetail?.let {
            showChildSpace(it)
            liveListViewModel.loadLiveEntry(identifier)
        }
        coterieDetail?.let {
            val mode = it.space?.preview
            // When previewing is blocked, a placeholder item with a "cannot preview" text is
            // appended below the feed.
            if (mode == "null") {
                feedAdapter.loadData(
                    PreViewNull(
                        outerString(
                            R.string.space_preview_can_not
                        )
                    )
                )
            }
        }

        // Writes the detail to the cache again, this time off the main thread.
        launch(Dispatchers.IO) {
            coterieDetail?.let { CoterieDetailCache.saveCoterieDetail(identifier, it) }
        }
        // This runs after setupHeader. At that point initFeedViewPager saw the initial empty list
        // and used defaultConfig, so this value only affects later pager builds.
        sortPatterns =
            HomeConfig.sortPatterns.value?.let {
                it as ArrayList<SortPattern>
            } ?: defaultConfig()
    }

    /**
     * Rebuilds the feed after a refresh. It first clears every item, then re-adds the notices,
     * punch activity, space header, child spaces and live banner, then the placeholder.
     * setupHeader finds the pager adapter already present, so initFeedViewPager rebinds the tab
     * behaviour and labels without recreating the pages.
     */
    private fun refreshCoterieData() {
        feedAdapter.removeAllData()
        coterieDetail?.let {
            showNotices(it)
        }
        setupSpace()
        setupHeader()
        coterieDetail?.let {
            showChildSpace(it)
            liveListViewModel.loadLiveEntry(identifier)
        }
        coterieDetail?.let {
            val mode = it.space?.preview
            if (mode == "null") {

                // The placeholder is added only if none is in the list yet, which keeps a single
                // instance in the list.
                val data = feedAdapter.list
                val previewOb = data.filterIsInstance<PreViewNull>()
                if (previewOb.isEmpty()) {
                    feedAdapter.loadData(
                        PreViewNull(
                            outerString(
                                R.string.space_preview_can_not
                            )
                        )
                    )
                }
            }
        }

        // Ends the spinner only if one is running, so a refresh triggered in code and one started
        // by a pull finish the same way.
        stopRefresh()
    }

    /**
     * Starts the punch-activity request right away, then replaces the detail when refreshDetail
     * calls back and rebuilds the feed from it.
     */
    private fun onRefresh() {
        setupSpace()

        coterieViewModel.refreshDetail(identifier) {
            this@CoteriePreviewFragment.coterieDetail = it
            refreshCoterieData()
        }
    }

    /**
     * Keeps the spinner visible for 1400 ms after the data arrives. The delay runs in this
     * fragment's scope, so destroying the view cancels it.
     */
    private fun stopRefresh() {
        if (refresh.isRefreshing()) {
            launch {
                delay(1400)
                refresh.setRefreshing(false)
            }
        }
    }

    /**
     * The trigger distance is 48 dp. While pulling, the progress bar shows 100 × refreshHeight.
     * For example, 0.42 shows 42.
     */
    private fun setupRefresh() {
        val animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.rotate_anim_loading)

        refresh.apply {
            setRefreshHeight(dp2px(48.0f).toFloat())
            setRefreshStateListener(object : AnnoyingRefresh.RefreshStateListener {
                override fun onPull(view: View, offset: Float, refreshHeight: Float) {
                    // The progress bar appears at the start of a pull, when refreshHeight is 0,
                    // and stays until a refresh triggers.
                    if (refreshHeight == 0.0f) {
                        progressBar.visibility = View.VISIBLE
                    }
                    progressBar.setProgress((100 * refreshHeight).toInt())
                    // The background moves by the pull offset divided by 2.5 and truncated. For
                    // example, a 100 px pull moves it 40 px.
                    backgroundColor.applyRefreshOffset((offset / 2.5).toInt(), refreshHeight)
                }

                // Replaces the progress bar with the loading view. The view runs its own playback
                // plus the rotate_anim_loading rotation.
                override fun onRefreshTriggered() {
                    progressBar.visibility = View.INVISIBLE
                    animation_view.visibility = View.VISIBLE
                    animation_view.playAnimation()
                    animation_view.startAnimation(animation)
                }

                // Stops both animations and hides the view. Both must be stopped, because clearing
                // only one leaves the other running.
                override fun onRefreshEnd() {
                    animation_view.visibility = View.GONE
                    animation_view.cancelAnimation()
                    animation_view.clearAnimation()
                }
            })
            setOnRefreshListener(object : AnnoyingRefresh.RefreshListener {
                override fun onRefresh() {
                    this@CoteriePreviewFragment.onRefresh()
                }
            })
        }
    }

    private fun observeLive() {
        // Observed with viewLifecycleOwner, so the observer goes away with the view rather than
        // the fragment.
        liveListViewModel.liveEntry.observe(viewLifecycleOwner, Observer {
            it.let {
                rlActionLive.visibleOrGone(it.showEntry)
                val live = it.live
                if (live != null) {
                    // For status 2 or 4 the button shows an animated GIF, decoded as ARGB_8888
                    // without hardware bitmaps. Any other status, or no live at all, shows the
                    // static enter icon.
                    if (live.status == 2
                        || live.status == 4
                    ) {
                        GlideApp.with(
                            requireActivity()
                        ).asGif()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .load(R.drawable.icon_live_play)
                            .apply(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).disallowHardwareConfig())
                            .into(action_live)

                    } else {
                        GlideApp.with(
                            requireActivity()
                        ).load(R.drawable.svg_live_enter)
                            .into(action_live)

                    }
                } else {
                    GlideApp.with(
                        requireActivity()
                    ).load(R.drawable.svg_live_enter)
                        .into(action_live)
                }
                // Called on every emission, including those with no live, in which case liveCard
                // adds nothing.
                liveCard(it.live)
            }
        })
    }

    /**
     * Inserts the live banner at the top of the feed. The banner appears if LiveCardStore has not
     * recorded it as shown, or if its status is 2 or 4. For example, status 2 is inserted even
     * after being shown, while status 1 is skipped once shown.
     */
    private fun liveCard(p: Public?) {
        Log.d("liveCardInfo", " hasLiveCard ${p != null}")
        if (p != null && (!LiveCardStore.hasShown(p.liveId) || p.status == 2 || p.status == 4)) {
            // 直播横幅
            feedAdapter.insertItem(p)
        }
    }

    /**
     * Takes off the listeners this fragment added and closes open dialogs before the view goes
     * away. Cancelling job's children stops coroutines started through this CoroutineScope, such as the
     * delayed refresh stop and the punch activity load.
     */
    override fun onDestroyView() {
        // The same TabBehaviour instance was added in initFeedViewPager, so removing it stops page
        // events reaching a view that is going away.
        feedBehaviour?.apply {
            feedsViewPager.removeOnPageChangeListener(this)
        }
        labelRecycleView.viewTreeObserver.removeOnGlobalLayoutListener(labelLayoutListener)
        // Dismissed only when attached. State loss is allowed because this may run after the host
        // has saved its state.
        payDialog?.run {
            if (this@CoteriePreviewFragment.payDialog?.isAdded == true) {
                this@CoteriePreviewFragment.payDialog?.dismissAllowingStateLoss()
            }
        }
        shareDialog?.run {
            if (shareDialog?.isShowing == true) {
                shareDialog?.dismiss()
            }
        }

        // Cancels the children rather than job itself, so a recreated view can still launch
        // coroutines.
        job.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Recomputes hasChildSpace from the given response. When the count is above zero, one
     * ChildSpace item holding the count and a copy of the partitions is inserted at the top of the
     * feed.
     */
    private fun showChildSpace(detailResponse: CoterieDetailResponse) {
        hasChildSpace = detailResponse.partitions_count > 0
        Log.d(
            "childspace",
            " hasChildSpace $hasChildSpace"
        )
        if (hasChildSpace) {
            val data = ChildSpace(
                detailResponse.partitions_count,
                detailResponse.partitions.toMutableList()
            )
            feedAdapter.insertItem(data)
        }
    }

    /**
     * Wires the header buttons. The live button reads previewMode at tap time: "all" and "top10"
     * open the live list, "null" opens the space, and any other value does nothing.
     */
    private fun setupClicks() {
        rlActionLive.setOnClickListener {
            when (previewMode) {
                "all",
                "top10" -> {
                    LiveListActivity.start(requireActivity(), identifier)
                }
                "null" -> {
                    requireActivity().openSpace(identifier)
                }

            }
        }
        action_back.setOnClickListener {
            requireActivity().finish()
        }
        // The back button is hidden in the single-space app.
        action_back.visibleOrGone(!isSingleSpaceApp())
        action_share.visibility = View.VISIBLE
        action_share.setOnClickListener {
            // Builds a new dialog on each tap from the basic share targets, minus the invite-free
            // and give-VIP targets. This fragment receives the choice in onShareSelected.
            val list = ShareProxy().getBasicShareTargets()
            list.remove(ShareTo.INVITE_FREE.name)
            list.remove(ShareTo.GIVE_VIP.name)
            shareDialog = ShareDialog(requireContext(), list, true)
            shareDialog?.show()
            shareDialog?.setListener(this@CoteriePreviewFragment)
        }

        action_more.setOnClickListener {
            // The more menu opens only when the space has a theme color.
            if (coterieDetail?.space?.theme_color != null) {
                if (moreDialog == null) {
                    showMoreDialog()
                }
                moreDialog?.show(childFragmentManager, "preViewDialog")
            }
        }

        appbar.addOnOffsetChangedListener(appBarListener)
        // Both header backgrounds take half the screen height. For example, a 2400 px screen gives
        // 1200 px each.
        background.layoutParams.height =
            (activity ?: throw NullPointerException()).screenHeight() / 2
        backgroundColor.layoutParams.height =
            (activity ?: throw NullPointerException()).screenHeight() / 2

        // Each tap switches the label list between a single scrolling row and a wrapped layout.
        labelUpLayout.setOnClickListener {
            updateLabelLayout()
        }
    }

    /**
     * Adds nothing when previewing is blocked. Otherwise it puts a Notices item, carrying the
     * pinned topics and their total count, at the head of the feed.
     */
    private fun showNotices(detailResponse: CoterieDetailResponse) {
        if (detailResponse?.space?.preview == "null") {
            return
        }
        detailResponse.notice_topics?.let {
            feedAdapter.addHeaderItem(
                Notices(
                    it,
                    true,
                    detailResponse.notice_topics_count
                )
            )
        }
    }

    /**
     * Fills the header from the current detail: icons, name, info line and theme colors. It then
     * adds the space item to the feed, emits the join state, stores previewMode and builds the
     * topic pager. Each call re-adds the space header item.
     */
    private fun setupHeader() {
        coterieDetail?.space?.run {
            val fragment = this@CoteriePreviewFragment
            spaceNameText = name
            // The large header icon gets a thicker border and a thumbnail while loading. The
            // toolbar avatar below uses a thinner border.
            GlideApp.with(fragment).load(icon?.url)
                .thumbnail((fragment.activity ?: throw NullPointerException()).glideThumb())
                .transform(CircleBorderTransformation(3.0f, colorOf(R.color.colorCardBgLevel1)))
                .into(fragment.icon)
            GlideApp.with(fragment).load(icon?.url)
                .transform(CircleBorderTransformation(1.5f, colorOf(R.color.colorCardBgLevel1)))
                .into(action_avatar)
            spaceName.text = name
            // The bill badge is drawn 5 dp smaller than its minimum size in each direction. For
            // example, a 72 px wide drawable at density 3 becomes 72 − 15 = 57 px. It is shown
            // beside the name only for pay spaces.
            val dsp = resources.getDrawable(R.drawable.bill_feed)
            dsp.setBounds(
                0, 0, dsp.minimumWidth - dp2px(5.0f),
                dsp.minimumHeight - dp2px(5.0f)
            )
            if (kind == KindMode.pay.name) {
                spaceName.setCompoundDrawables(null, null, dsp, null)
            } else {
                spaceName.setCompoundDrawables(null, null, null, null)
            }
            val creatorNickname = admin?.nickname

            val timeInfo = daysSince(this.created_ts)
            spaceInfo.maxLines = 2
            // The second argument grows with the digit count of the day count. For example, 120
            // days gives 3 + 5 = 8.
            spaceInfo.setEllipsis("…", timeInfo.toString().length + 5)
            // The info string is filled with the member count, the creator's nickname and the days
            // since the space was created.
            spaceInfo.text = getString(R.string.space_preview_info)
                .adaptToSpace(fragment.identifier)
                .format(
                    users_count,
                    creatorNickname,
                    timeInfo
                )
            spaceInfo.visibleOrGone(!isSingleSpaceApp())
            // 是否需要重新设置渐变背景
            val themeColor = theme_color
            // When a background image URL exists, setBgImage is true and Glide loads it, showing
            // the theme gradient only if the load fails. Without a URL, the gradient is set
            // directly, provided a theme color exists.
            val setBgImage = bg_image?.url?.let {
                GlideApp.with(fragment)
                    .load(it).also { b ->
                        if (themeColor != null) {
                            b.error(
                                createGradientDrawable(themeColor.covert())
                            )
                        }
                    }.into(fragment.background)
                true
            } ?: false

            if (!setBgImage) {
                if (themeColor != null) {
                    fragment.background.background = createGradientDrawable(themeColor.covert())
                }
            }
            if (themeColor != null) {
                val joinSpace = this@CoteriePreviewFragment.joinSpace
                (joinSpace.background as GradientDrawable).run {
                    colors = themeColor.covert()
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT
                }

                // One gradient instance is shared by the toolbar and the overlay. The overlay
                // starts fully transparent.
                val bg = createGradientDrawable(themeColor.covert())
                this@CoteriePreviewFragment.toolbarBg.background = bg
                this@CoteriePreviewFragment.backgroundColor.alpha = 0.0f
                this@CoteriePreviewFragment.backgroundColor.background = bg
            }
            // In the single-space app the space itself is not listed in the feed.
            if (!isSingleSpaceApp()) {
                feedAdapter.addHeaderItem(this)
            }
            this@CoteriePreviewFragment.coterieDetail?.let { setupJoinState(it, false) }
        }
        // Both the preview and the "null" modes build the pager. "null" also hides the inline sort
        // view. Unknown modes leave the pager unbuilt.
        coterieDetail?.space?.preview?.let { preview ->
            previewMode = preview
            when (preview) {
                "all",
                "top10" -> {
                    coterieDetail?.let { it1 ->
                        initFeedViewPager(it1, false)
                    }
                }
                "null" -> {
                    coterieDetail?.let { it1 ->
                        initFeedViewPager(it1, false)
                    }
                    desView.visibility = View.GONE
                }
                else -> {}
            }
        }
        // The screenshot is taken once. After that, later header rebuilds skip the capture.
        if (shareImage == null) {
            dealRecyclerViewTranslate()
        }
    }

    /**
     * Waits 200 ms, then draws the window into a bitmap if recyclerView has a size. Otherwise it
     * starts the same wait again until layout finishes. The bitmap is screen width by 4/5 of that
     * width. For example, 1080 gives 1080 × 864. The canvas is shifted up by 24 dp, which is 72 px
     * at density 3, so the drawing starts below the status bar.
     */
    private fun dealRecyclerViewTranslate() {
        lifecycleScope.launch {
            delay(200)
            if (recyclerView.width > 0 && recyclerView.height > 0) {
                // 截取当前界面（去掉状态栏）作为分享缩略图
                val decorView = activity!!.window.decorView
                val statusBarHeight = MyApp.instance.dip2px(24.0f)
                val width = activity!!.screenWidth()
                val bitmap = Bitmap.createBitmap(
                    width, activity!!.screenWidth() * 4 / 5,
                    Bitmap.Config.ARGB_4444
                )
                val canvas = Canvas(bitmap)
                val offset = statusBarHeight.toFloat()
                canvas.translate(0.0f, -offset)
                decorView?.draw(canvas)
                canvas.translate(0.0f, offset)
                shareImage = compressBitmap(bitmap, 125, true)
            } else {
                dealRecyclerViewTranslate()
            }
        }
    }

    /**
     * Turns the membership state into one JoinUI value on the shared subject. Nothing is emitted
     * when the space or its kind is missing, or, for pay spaces, when user_status is null. Pay
     * spaces branch on user_status first. Other spaces branch only on new_join_mode and emit
     * nothing when isAfterPayActivity is true. For example, kind pay with not_joined and mode
     * question gives PayByQuestion.
     */
    private fun setupJoinState(it: CoterieDetailResponse, isAfterPayActivity: Boolean) {
        val space = it.space ?: return
        val kind = space.kind ?: return
        if (kind == KindMode.pay.name) {
            when (it.user_status ?: return) {
                UserStatus.joined -> {
                    //  显示 已加入 状态 按钮
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayJoined)
                }
                UserStatus.exited_and_no_expired -> {
                    //  显示 已加入 之前加入 但是退出 的 状态
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayExited)
                }
                UserStatus.joined_and_has_expired,
                UserStatus.exited_and_has_expired -> {
                    //  显示 【继续加入/重新加入】 状态 按钮
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayExpired)
                }
                // A not-joined user of a pay space gets a button matching the join mode. Any mode
                // not listed falls back to PayToJoin.
                UserStatus.not_joined -> {
                    when (space.new_join_mode) {
                        JoinMode.free.name -> {
                            subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayByFree)
                        }
                        JoinMode.permission.name -> {
                            subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayByPermission)
                        }
                        JoinMode.question.name -> {
                            subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayByQuestion)
                        }
                        JoinMode.nobody.name -> {
                            subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayByNobody)
                        }
                        //  显示 支付加入 状态 按钮
                        else -> {
                            subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayToJoin)
                        }
                    }
                }
                UserStatus.paid_and_not_joined -> {
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PaidNotJoined)
                }
            }
        } else {
            if (isAfterPayActivity) {
                return
            }
            // Any unrecognized join mode on a non-pay space also maps to PayToJoin.
            when (space.new_join_mode) {
                JoinMode.free.name -> {
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.FreeByFree)
                }
                JoinMode.permission.name -> {
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.FreeByPermission)
                }
                JoinMode.question.name -> {
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.FreeByQuestion)
                }
                JoinMode.nobody.name -> {
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.FreeByNobody)
                }
                else -> {
                    //  显示 支付加入 状态 按钮
                    subject.onNext(NewCoteriePreviewActivity.Companion.JoinUI.PayToJoin)
                }
            }
        }
    }

    /**
     * Builds the more menu with a report entry, titled with the space name as it is now, and a
     * cancel entry. reportMenuListener picks the action by comparing titles against these same
     * formatted strings, so the two must stay in sync.
     */
    private fun showMoreDialog() {
        moreDialog = ListDialog.newInstance().also {
            // 具体的展示View
            it.adapter.register(
                RegisterItem(
                    R.layout.layout_menu_feed, MenuItemHolder::class.java, reportMenuListener
                )
            )
            val listItem = it.adapter
            // 对话框选项
            listItem.loadData(
                Menu(
                    outerString(R.string.report_space).format(spaceNameText)
                )
            )
            it.adapter = listItem
            listItem.loadData(
                Menu(
                    outerString(R.string.cancel),
                    colorOf(R.color.color_758C94)
                )
            )
        }
    }

    /**
     * Prepares the feed list. Scroll events are forwarded to nested holders, and every holder type
     * is registered with the identifier in its extras before the adapter is attached. The cast
     * throws if the list was not given a LinearLayoutManager.
     */
    private fun setupFeedPager() {
        recyclerView.addOnScrollListener(loadMoreListener)
        linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                dispatchOuterScroll(dx, dy)
            }
        })
        feedAdapter.apply {
            register(
                NoticesHolder::class.java,
                null,
                mapOf(
                    "identifier" to identifier,
                    "clickAble" to false
                )
            )
            register(
                ChildSpaceHolder::class.java,
                null,
                mapOf(
                    "identifier" to identifier,
                    "clickAble" to false
                )
            )
            register(
                OuterScrollHolder::class.java,
                null,
                mapOf("identifier" to identifier)
            )
            register(
                RegisterItem(
                    R.layout.layout_view_preview_load_more,
                    PreviewLoadMoreHolder::class.java
                )
            )
            register(
                RegisterItem(
                    R.layout.layout_view_preview_null,
                    PreviewNullHolder::class.java
                )
            )
            register(
                SpaceCardHolder::class.java,
                spaceItemListener,
                mapOf(
                    "identifier" to identifier,
                    "fromAreaFeed" to false
                )
            )
            register(
                LiveCardHolder::class.java, liveItemListener,
                mapOf(
                    "identifier" to identifier,
                    "show_minimize" to true
                )
            )
        }.attachTo(recyclerView)
    }

    /**
     * Calls updateLabelLayout first, which switches whatever layout manager the view already has,
     * then attaches the label adapter.
     */
    private fun setupLabelRecycler() {
        updateLabelLayout()

        labelAdapter.apply {
            register(
                RegisterItem(
                    R.layout.widget_indicator_label,
                    LabelIndicatorHolder::class.java,
                    labelItemListener,
                    mapOf("identifier" to identifier)
                )
            )
        }.attachTo(labelRecycleView)
    }

    /**
     * A horizontal row becomes a wrapped flow layout with no padding and the arrow turned 180°.
     * Any other manager becomes a horizontal row with 30 dp of right padding and the arrow reset
     * to 0°.
     */
    private fun updateLabelLayout() {
        labelUp.background = requireContext().drawableOf(R.drawable.svg_arrow_down_black)
        labelRecycleView.run {
            if (layoutManager is LinearLayoutManager) {
                setPadding(0, 0, 0, 0)
                labelUp.animate().setDuration(100).rotation(180.0f).start()
                layoutManager = FlowLayoutManager().apply {
                    setRowThreshold(Float.MAX_VALUE)
                }
            } else {
                setPadding(0, 0, dp2px(30.0f), 0)
                labelUp.animate().setDuration(100).rotation(0.0f).start()
                layoutManager =
                    LinearLayoutManager(
                        requireContext(),
                        LinearLayoutManager.HORIZONTAL,
                        false
                    )
            }
        }
    }

    /**
     * Passes the outer list's scroll to every visible OuterScrollHolder, so nested content can
     * react. With no items both positions are -1, findViewByPosition(-1) returns null and nothing
     * is forwarded.
     */
    fun dispatchOuterScroll(dx: Int, dy: Int) {
        val firstVisiable = linearLayoutManager.findFirstVisibleItemPosition()
        val lastVisiable = linearLayoutManager.findLastVisibleItemPosition()
        Log.i("OuterScrollHandler", "outer recyclerView onOuterScrolled $dx---$dy---$firstVisiable---$lastVisiable")

        for (i in firstVisiable..lastVisiable) {
            val view: View? = linearLayoutManager.findViewByPosition(i)
            if (view != null) {
                val viewHolder = recyclerView?.getChildViewHolder(view)
                Log.i("OuterScrollHandler", "outer recyclerView onOuterScrolled ${i}---${viewHolder?.javaClass?.simpleName}")
                if (viewHolder is OuterScrollHolder) {
                    viewHolder.onOuterScrolled(recyclerView, dx, dy)
                }
            }
        }
    }

    /**
     * Builds or updates the topic pager. In the "null" mode the tabs get a single blank label and
     * the label bar is hidden; otherwise they use the pinned labels. The pager adapter is created
     * only once. On later calls only the current TopicsFragment is refreshed, and only when
     * isAfterPayActivity is true. A new TabBehaviour is added on every call.
     */
    private fun initFeedViewPager(
        it: CoterieDetailResponse,
        isAfterPayActivity: Boolean
    ) {
        it.space?.identifier?.let { identifier ->
            scrollTopicsToTop()
            val tagList: List<Label> = if (previewMode == "null") {
                labelLayout.visibility = View.GONE
                mutableListOf<Label>().apply {
                    add(
                        Label(
                            name = "",
                            type_name = "",
                            role = Role.anyone,
                            clicks = 0
                        )
                    )
                }
            } else {
                it.pinned_labels
            }

            showLabelFrame(tagList)
            feedBehaviour = TabBehaviour(
                clickedTabPositions, appbar, floatDesView
            )

            feedBehaviour?.let {
                feedsViewPager.addOnPageChangeListener(it)
            }
            val adapter = feedsViewPager.adapter
            if (adapter != null) {
                if (adapter is FeedPagerAdapter && isAfterPayActivity) {
                    val fragment = adapter.currentFragment
                    if (fragment is TopicsFragment) {
                        fragment.refresh()
                    }
                }
            } else {
                val sortPattern = it.space?.sort_pattern
                if (sortPatterns.isEmpty()) {
                    sortPatterns = defaultConfig()
                }
                // Selects the pattern matching the space's sort_pattern key, or 0 when there is
                // none. For example, with patterns [hot, new, old] and key new, the index is 1. An
                // unknown key gives -1, which is reset to 0.
                var sortIndex = if (!sortPattern.isNullOrEmpty()) {
                    sortPatterns.indexOfFirst { pattern ->
                        pattern.pattern_key == sortPattern
                    }
                } else {
                    0
                }
                if (sortIndex < 0 || sortIndex > sortPatterns.size) {
                    sortIndex = 0
                }

                val topicSortPattern = sortPatterns[sortIndex].pattern_key

                // 创建ViewPager的加载器
                feedsViewPager.adapter = FeedPagerAdapter(
                    childFragmentManager, tabs, FeedPageParam(
                        identifier,
                        previewMode,
                        null,
                        desView.getTabPos(),
                        0,
                        topicSortPattern, false
                    )
                )
                // Both sort views are bound to the same pager, labels and starting sort index.
                // onSortChanged reads the key from whichever of the two is visible.
                floatDesView.setupWithViewPager(
                    this.feedsViewPager,
                    tagList,
                    false, this as FloatDESView.OnSortChangeListener,
                    sortIndex, sortPatterns
                )
                desView.setupWithViewPager(
                    this.feedsViewPager,
                    tagList,
                    false, this as DESView.SortChangeListener,
                    sortIndex, sortPatterns
                )
            }

            // Keeps one page per label alive. For example, 4 labels keep 4 offscreen pages.
            feedsViewPager.offscreenPageLimit = tagList.size
            // 预览类型
            feedsViewPager.setCanScroll(
                previewMode == "all"
                        || previewMode == "top10"
            )

            if (previewMode != "null") {
                setupLabelsAdapter(it)
            }

            // Tapping a blank tab area scrolls the current topics to the top. The current page is
            // then removed from clickedTabPositions, the set TabBehaviour shares.
            floatDesView.setOnTabBlankClickListener {
                feedBehaviour?.onTabBlankClick()
                val pagerAdapter = feedsViewPager.adapter
                if (pagerAdapter != null && pagerAdapter is FeedPagerAdapter) {
                    val fragment = pagerAdapter.currentFragment
                    if (fragment is TopicsFragment) {
                        fragment.scrollToTop()
                    }
                    val iterator = clickedTabPositions.iterator()
                    while (iterator.hasNext()) {
                        if (iterator.next() == feedsViewPager.currentItem) {
                            iterator.remove()
                        }
                    }
                }
            }
        }
    }

    /**
     * The label frame and its divider are shown only with two or more labels. For example, the
     * single blank label of the "null" mode hides both.
     */
    private fun showLabelFrame(tagList: List<Label>) {
        if (tagList.size < 2) {
            multiFlowLayout.visibility = View.GONE
            tabLabelDivider.visibility = View.GONE
        } else {
            multiFlowLayout.visibility = View.VISIBLE
            tabLabelDivider.visibility = View.VISIBLE
        }
    }

    /**
     * Copies the pinned labels into labels. Admins and co-admins also get a trailing invalid-type
     * label named "-1". When there are at least two labels, the one at labelIndex is marked, or
     * the first one when labelIndex is out of range. For example, 3 pinned labels plus the admin
     * label give 4, and labelIndex 5 marks index 0. With no pinned labels, nothing changes.
     */
    private fun setupLabelsAdapter(
        it: CoterieDetailResponse
    ) {
        showLabelFrame(it.pinned_labels)
        if (it.pinned_labels.isNotEmpty()) {
            labels.clear()
            labels.addAll(it.pinned_labels)
            if ((it.me?.role ?: false) == UserRole.admin
                || (it.me?.role ?: false) == UserRole.co_admin
            ) {
                val invalidLabel = Label(name = "-1", type_name = "", role = Role.admin, clicks = 0)
                invalidLabel.type_name = LabelType.invalid.name
                labels.add(invalidLabel)
            }
            if (labels.size > 1) {
                val checkIndex = if (labelIndex < labels.size) labelIndex else 0
                labels[checkIndex].isClicked = true
            }

            labelAdapter.removeAllData()
            labelAdapter.loadData(labels)
            // The arrow's visibility can only be decided after layout, so labelLayoutListener
            // checks it once the row has a width.
            labelRecycleView.viewTreeObserver.addOnGlobalLayoutListener(labelLayoutListener)
        }
    }

    /**
     * Requests the space's punch activity. handleSpaceError handles errors, and the error callback
     * itself does nothing. The subscription is tied to this fragment's lifecycle.
     */
    private fun setupSpace() {
        PunchReq.requestActivity(identifier)
            .compose(ioMain())
            .compose(handleSpaceError(identifier, true, false))
            .subscribe({
                loadPunchActivity(it)
            }, {
            })
            .bindToFragmentLifecycle(this)
    }

    /**
     * Waits 400 ms, then puts the activity into the feed marked as a preview. A null result calls
     * setPunchActivity with no argument.
     */
    private fun loadPunchActivity(spaceActivity: SpaceActivity?) {
        launch {
            delay(400)
            if (spaceActivity != null) {
                val feedAdapter = getFeedAdapter()
                spaceActivity.isPreview = true
                feedAdapter.setPunchActivity(spaceActivity)
            } else {
                getFeedAdapter().setPunchActivity()
            }
        }
    }

    /**
     * Runs until the label row has a positive width, then removes itself. The expand arrow is
     * shown only when the row can still scroll right, that is, when the labels overflow one line.
     */
    private val labelLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (labelRecycleView?.width ?: -1 > 0) {
                labelRecycleView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                labelUpLayout?.visibility =
                    if (labelRecycleView?.canScrollHorizontally(1) == true) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Closes the more menu and matches the tapped title. Report opens a second dialog with six
     * reasons, a divider, a line and cancel, and ReportMenuClickListener handles those choices.
     * Cancel only closes the menu.
     */
    private val reportMenuListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            moreDialog?.dismiss()
            val menu = view.tag as Menu

            when (menu.title) {
                outerString(R.string.report_space).format(spaceNameText) -> {
                    val fragmentManager = this@CoteriePreviewFragment.childFragmentManager
                    val itemDialog = ListDialog.newInstance()
                    itemDialog.adapter.run {
                        // 具体的展示View
                        register(
                            RegisterItem(
                                R.layout.layout_menu_feed,
                                MenuItemHolder::class.java,
                                ReportMenuClickListener(
                                    this,
                                    requireActivity() as AppCompatActivity,
                                    null,
                                    identifier,
                                    itemDialog
                                )
                            )
                        )
                        // 对话框选项
                        loadData(
                            Menu(
                                MyApp.instance.resString(R.string.report_1)
                            )
                        )

                        loadData(
                            Menu(
                                MyApp.instance.resString(R.string.report_2)
                            )
                        )

                        loadData(
                            Menu(
                                MyApp.instance.resString(R.string.report_3)
                            )
                        )

                        loadData(
                            Menu(
                                MyApp.instance.resString(R.string.report_4)
                            )
                        )
                        loadData(
                            Menu(
                                MyApp.instance.resString(R.string.report_5)
                            )
                        )
                        loadData(
                            Menu(
                                MyApp.instance.resString(R.string.report_6)
                            )
                        )

                        loadData(
                            Division(
                                colorOf(R.color.colorWindowBg),
                                MyApp.instance.dip2px(10.0f),
                                false
                            )
                        )
                        loadData(Line(1, MyApp.instance.dip2px(3.0f)))
                        loadData(
                            Menu(
                                MyApp.instance.resString(R.string.cancel),
                                MyApp.instance.resColor(R.color.color_758C94)
                            )
                        )
                    }
                    itemDialog.show(
                        fragmentManager,
                        ListDialog::class.java.simpleName
                    )
                }
                outerString(R.string.cancel) -> {
                    moreDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Labels act only in the "all" mode. There, the trailing invalid label opens label settings,
     * unless the member has expired, in which case a toast asks them to renew. Any other label
     * moves the selection, stores its index and reloads topics through onSortChanged(true). In
     * other modes, a tap sends a logged-out user to login and otherwise shows a toast.
     */
    private val labelItemListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            if (previewMode == "all") {
                //==============此处条件是不是当前用户是否是管理员，管理员才可以有label设置入口===============
                if (position == labels.size - 1
                    && labels[position].type_name == LabelType.invalid.name
                ) {
                    coterieDetail?.me?.let {
                        if (it.expired) {
                            ToastUtils.show(outerString(R.string.try_after_renew_pay))
                            return
                        }
                    }
                    activity?.let {
                        LabelSetActivity.launch(it, identifier)
                    } ?: throw NullPointerException()
                } else {
                    val checked = labels.indexOfFirst { it.isClicked }
                    labels[checked].isClicked = false
                    labels[position].isClicked = true
                    labelAdapter.notifyDataSetChanged()
                    updateLabelIndex(position)
                    onSortChanged(true)
                }
            } else {
                if (startLoginIfNeeded((context as AppCompatActivity))) {
                    return
                }

                ToastUtils.show(getString(R.string.enter_space_operation_new))
            }
        }
    }

    /**
     * Every feed card opens the full space rather than its own detail.
     */
    private val spaceItemListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // 【空间项】 跳转进入
            (activity ?: throw NullPointerException()).openSpace(identifier)
        }
    }

    private val liveItemListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            requireActivity().openSpace(identifier)
        }
    }

    /**
     * Tab positions that TabBehaviour tracks. The current position is removed when a blank tab
     * area is tapped.
     */
    val clickedTabPositions = HashSet<Int>()
    /**
     * Initialized with the fragment, so it already exists when setupClicks registers it on the app
     * bar.
     */
    private val appBarListener = AppBarListener(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shares the space to the chosen target. Nothing happens when the space has no icon URL.
     * WeChat gets a mini-program card with the screenshot. QQ, Weibo, Twitter and Facebook get a
     * link. The QR and copy-link targets record a share with codes 14 and 15 first.
     */
    override fun onShareSelected(data: ShareDialog.ShareGroupFilter.ShareItem) {
        shareDialog?.dismiss()
        coterieDetail?.space?.run {
            val image = this.icon?.url ?: return
            when (data.shareTo) {
                ShareTo.WECHAT.name -> {
                    ShareProxy().share(
                        ShareData(
                            data.shareTo,
                            ShareType.MINI_PROGRAM.name,
                            ShareCoterie(space = this, image = shareImage)
                        )
                    )
                }
                ShareTo.WECHAT_MOMENT.name -> {
                    this@CoteriePreviewFragment.showLoading(true)
                    // The icon is downloaded on the IO dispatcher, because submit().get() blocks.
                    // The thumbnail is compressed there too. The share runs on the main thread.
                    // Any failure only hides the loading indicator.
                    launch(Dispatchers.IO) {
                        try {
                            // 下载空间图标作为朋友圈分享的缩略图
                            val bitmap = GlideApp.with(this@CoteriePreviewFragment)
                                .asBitmap()
                                .load(image)
                                .submit()
                                .get()
                            val thumb = compressBitmap(bitmap, 125, true)
                            withContext(Dispatchers.Main) {
                                this@CoteriePreviewFragment.showLoading(false)
                                ShareProxy().share(
                                    ShareData(
                                        data.shareTo,
                                        ShareType.LINK.name,
                                        ShareCoterie(space = this@run, image = thumb)
                                    )
                                )
                            }
                        } catch (ex: Exception) {
                            withContext(Dispatchers.Main) {
                                this@CoteriePreviewFragment.showLoading(false)
                            }
                        }
                    }
                }
                ShareTo.QQ.name, ShareTo.WEIBO.name, ShareTo.TWITTER.name -> {
                    ShareProxy(WeakReference(activity ?: throw NullPointerException())).share(
                        ShareData(
                            data.shareTo,
                            ShareType.LINK.name,
                            ShareCoterie(this)
                        )
                    )
                }
                ShareTo.FACEBOOK.name -> {
                    ShareProxy(WeakReference(requireActivity())).share(
                        ShareData(
                            ShareTo.FACEBOOK.name,
                            ShareType.LINK.name,
                            ShareCoterie(this)
                        )
                    )

                }
                ShareTo.QR_CODE.name -> {
                    BehaviorShareHelper.recordShare(this@CoteriePreviewFragment.identifier, 14)
                    CoterieQRCodeShareActivity.launch(
                        requireActivity(),
                        this@run.identifier
                    )
                }
                ShareTo.COPY_URL.name -> {
                    BehaviorShareHelper.recordShare(this@CoteriePreviewFragment.identifier, 15)
                    // Puts the space's share URL on the clipboard and confirms with a toast.
                    val cm =
                        requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.text = this@run.getShareUrl()
                    ToastUtils.showSuccess(outerString(R.string.copy_success))
                }
                else -> {}
            }
        }
    }

    /**
     * Runs only when the current page is a TopicsFragment. Every TopicsFragment child gets the
     * selected label and the sort key from whichever sort view is visible. With isRefresh, the
     * current page reloads now, and the others reset their paging and call markNeedRefresh(false).
     */
    override fun onSortChanged(isRefresh: Boolean) {
        val adapter = feedsViewPager.adapter
        if (adapter != null && adapter is FeedPagerAdapter) {
            val fragment = adapter.currentFragment
            if (fragment is TopicsFragment) {
                for (child in childFragmentManager.fragments) {
                    if (child is TopicsFragment) {
                        child.updateFilter(
                            labelIndex,
                            if (floatDesView.visibility == View.VISIBLE) floatDesView.getSelectedKey()
                            else desView.getSelectedKey()
                        )
                        if (isRefresh && child == fragment) {
                            fragment.resetPage()
                            fragment.refresh()
                            continue
                        }
                        child.resetPage()
                        child.markNeedRefresh(false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * A single PublishSubject shared by all instances. Values emitted before a subscription
         * exists are not replayed to it.
         */
        private val subject: Subject<NewCoteriePreviewActivity.Companion.JoinUI> = PublishSubject.create()
    }

    /**
     * Ignored while a refresh is running or pending. If topics are at the top and the app bar is
     * expanded, it refreshes at once. Otherwise the refresh becomes pending: a collapsed bar is
     * expanded, or the topics are scrolled up, and topicsArriveTop and AppBarListener then finish
     * the job.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCoterie(event: NewCoteriePreviewActivity.Companion.ToHomeEvent) {
        if (!refresh.isRefreshing() && !refreshPending) {
            if (isTopicsAtTop() && isAppBarExpanded()) {
                refresh.autoRefresh(lifecycleScope)
                return
            }
            refreshPending = true
            if (isTopicsAtTop() && !isAppBarExpanded()) {
                // appbar 展开
                appbar.setExpanded(true, true)
                return
            }
            scrollTopicsToTop()
        }
    }

    /**
     * When a pending refresh is waiting, reaching the top expands the app bar, and AppBarListener
     * then runs the refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicsArriveTop(event: TopicsArriveTopEvent) {
        if (refreshPending) {
            appbar.setExpanded(true, true)
        }
    }

    /**
     * Does nothing without a pager adapter or when the current page is not a TopicsFragment.
     */
    private fun scrollTopicsToTop() {
        val adapter = feedsViewPager.adapter
        if (adapter != null) {
            if (adapter is FeedPagerAdapter) {
                val fragment = adapter.currentFragment
                if (fragment is TopicsFragment) {
                    fragment.scrollToTop()
                }
            }
        }
    }

    /**
     * Returns false when there is no pager adapter or the page is not a TopicsFragment. In that
     * case refreshCoterie takes the pending path and waits for the app bar to report EXPANDED.
     */
    private fun isTopicsAtTop(): Boolean {
        val adapter = feedsViewPager.adapter
        val fragment = if (adapter is FeedPagerAdapter) {
            adapter.currentFragment
        } else {
            null
        }
        val topicsFragment = if (fragment is TopicsFragment) {
            fragment
        } else {
            null
        }
        return topicsFragment?.isAtTop() ?: false
    }

    private fun isAppBarExpanded() = appBarState == AppBarStateChangeListener.State.EXPANDED

    /**
     * Records every app bar state on the fragment. When the bar reaches EXPANDED with a refresh
     * pending, it clears the flag before refreshing, so the refresh runs only once.
     */
    private class AppBarListener(val self: CoteriePreviewFragment) : AppBarStateChangeListener() {

        override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
            self.appBarState = state
            // 等 appbar 完全展开后再执行挂起的刷新
            if (state == State.EXPANDED && self.refreshPending) {
                self.refreshPending = false
                self.refresh.autoRefresh(self.lifecycleScope)
            }
        }
    }

    /**
     * Notifies only the first Coterie item in the feed, with the event as payload, and then stops
     * looking.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioStateEvent(event: AudioStateEvent) {
        // 刷新列表中的音频
        feedAdapter.list.forEachIndexed { index, data ->
            if (data is Coterie) {
                feedAdapter.notifyItemChanged(index, event)
                return
            }
        }
    }

    /**
     * Reloads the detail from SpaceStore and rebuilds only the header, leaving the rest of the
     * feed in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceRenterEvent(event: SpaceRenterEvent) {
        Log.d(
            "MyEventBus", "${this.javaClass.name} SpaceRenterEvent $event"
        )
        coterieDetail = SpaceStore.getDetail(identifier)
        setupHeader()
    }

}

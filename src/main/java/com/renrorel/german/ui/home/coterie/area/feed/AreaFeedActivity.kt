/*
 * Shows the feed of one partition inside a space: a header list of pinned notices, punch cards and
 * an upload-progress row, a strip of pinned labels used as filters, and a pager of topic fragments
 * with two interchangeable sort bars. onCreate reads the identifier and partition from the intent.
 * Setting the identifier loads the cached coterie detail, and initUI then wires the views and
 * starts refreshArea. The AreaFeedViewModel observers in subscribeUI bind notices, labels and the
 * pager, then call loadTopics to restore upload state from the stored upload topic. EventBus
 * events from the upload service and punch screens then update the header rows and move the label
 * selection, all through the shared labels, selectedLabelPos and expandedPositions state.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.EmptyResultSetException
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.AreaDetailStore as AreaDetailCache
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.isWholeLabel
import com.renrorel.german.binding.AbstractAreaFeedBinding
import com.renrorel.german.extension.FileCallback
import com.renrorel.german.extension.addPunch
import com.renrorel.german.extension.replaceStatusBarMarginTop as applyStatusBarMarginTop
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.deleteNotice
import com.renrorel.german.extension.dimen as dimenPixelSize
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.createDrawCacheBitmap as getBitmap
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.indexOfUploadProgress
import com.renrorel.german.extension.isOtherUIExisting
import com.renrorel.german.extension.refreshPunch
import com.renrorel.german.extension.saveSdcard as saveToSdcard
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.addFirstItem as updateNotices
import com.renrorel.german.extension.addFirstItem as updateUploadProgress
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Notices
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Role
import com.renrorel.german.model.Topic
import com.renrorel.german.model.UploadProgress
import com.renrorel.german.model.UserRole
import com.renrorel.german.model.po.FeedPageParam
import com.renrorel.german.model.vo.Tab
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse as netTransformer
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.store.FileStore.CacheDirs
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.home.config.HomeConfig
import com.renrorel.german.ui.home.config.vo.SortPattern
import com.renrorel.german.ui.home.config.vo.getSortPatterns as defaultSortPatterns
import com.renrorel.german.ui.home.coterie.LabelList as LabelUpdateEvent
import com.renrorel.german.ui.home.coterie.IdentifiedTopic as NoticeDeleteEvent
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.TopicAction as TopicOperationEvent
import com.renrorel.german.ui.home.coterie.area.AreaSettingActivity
import com.renrorel.german.ui.home.coterie.feed.adapter.FeedPagerAdapter as TopicsPagerAdapter
import com.renrorel.german.ui.home.coterie.feed.behaviour.FeedBehaviour
import com.renrorel.german.ui.home.coterie.feed.topic.TopicIdentifierHolder
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicSelectEvent
import com.renrorel.german.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.german.ui.home.coterie.setting.LabelSetActivity
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.ui.service.UpLoad
import com.renrorel.german.ui.service.UploadService
import com.renrorel.german.ui.service.UploadTask
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.getInteger
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.putInt
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.DESView
import com.renrorel.german.widget.FloatDESView
import com.renrorel.german.widget.FlowLayoutManager
import com.renrorel.german.widget.event.EventHub as MessageBus
import com.renrorel.german.widget.card.PunchFeedViewHolder as AreaFeedPunchHolder
import com.renrorel.german.widget.card.IndicatorLabelHolder
import com.renrorel.german.widget.card.NoticePinHolder
import com.renrorel.german.widget.card.UploadProgressHolder
import com.renrorel.german.widget.dialog.AreaUpdateDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_area_feed.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import com.renrorel.german.model.cover
import com.renrorel.german.model.headers
import com.renrorel.german.model.videoUrl
import com.renrorel.german.ui.home.coterie.feed.refresh

/**
 * Implements both sort-change listener interfaces so that DESView and FloatDESView both route into
 * onSortChanged. Acts as its own CoroutineScope on the main dispatcher, bound to coroutineJob,
 * which onDestroy cancels.
 */
class AreaFeedActivity : AppBaseActivity(), DESView.SortChangeListener,
    FloatDESView.OnSortChangeListener,
    CoroutineScope {

    // 圈子详情 接口请求
    var coterieDetail: CoterieDetailResponse? = null

    // 圈子Feed接口请求（公告，打卡）
    private lateinit var areaFeedViewModel: AreaFeedViewModel

    // 话题列表加载状态
    private lateinit var topicsViewModel: TopicViewModel

    // 编辑权限判断
    lateinit var permissionViewModel: PermissionsViewModel

    /**
     * Assigned once in onCreate, before any view setup reads partition.id. When fresh detail
     * arrives, the observer calls copyOther on this same instance instead of reassigning the
     * field.
     */
    lateinit var partition: Partition

    /**
     * Id of the most recent upload topic seen, written both from the stored record in loadTopics
     * and from every UploadTask event for this partition.
     */
    private var lastUploadId = 0L

    /**
     * Index into labels of the highlighted filter label; it is passed to every TopicsFragment
     * through updateFilter. labelListener and selectLabel keep it in step with the isClicked
     * flags, and bindPinnedLabels resets it to 0 when the new list is too short for it.
     */
    var selectedLabelPos = 0

    private var feedBehaviour: FeedBehaviour? = null

    /**
     * Tracks whether the app bar has scrolled at least a full range, so that the offset listener
     * applies the fixed collapsed mask height only on the two crossing transitions.
     */
    private var isCollapsed = false

    /**
     * The getter reads coroutineJob lazily, so declaring the job after this property is fine;
     * blocks started with launch run on the main thread and stop when onDestroy cancels the job.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + coroutineJob
    private val coroutineJob: Job = Job()

    // 圈子标识符
    var identifier: String by Delegates.observable("") { _, _, newValue -> coterieDetail = SingleCoterieCache.getCoterie(newValue) }
    /**
     * Created on first use. It is queried both by the publish button and by loadTopics for the
     * space's stored upload topic.
     */
    val mTopicEditorRepository by lazy { TopicEditorRepository() }
    /** The space's identifier, as the screen's helper classes read it. */
    val identifierOf: String get() = identifier

    /**
     * Holds mixed item types: the Notices block, punch cards and at most one UploadProgress row,
     * found through indexOfUploadProgress. The events below edit it in place.
     */
    val headerAdapter = MoreAdapter()
    /**
     * Feeds labelRecycleView; it is fully reloaded from labels whenever the label list is rebuilt.
     */
    private val labelAdapter = MoreAdapter()
    /**
     * Backing list for the label strip: the partition's pinned labels, optionally followed by a
     * synthetic entry with id "-1" and type invalid. That entry is added for admins, and tapping
     * it opens label settings instead of filtering.
     */
    val labels = mutableListOf<Label>()

    /**
     * Lazily built, so the isAdded check in onDestroy creates the dialog if nothing touched it
     * earlier.
     */
    val uploadOptionDialog by lazy {
        ListDialog()
    }

    val tabs: List<Tab> = Tab.defaultTabs()

    /**
     * Replaced at the end of subscribeUI from HomeConfig or the defaults; bindAreaDetail falls
     * back to the defaults again if it is still empty.
     */
    var sortPatterns: List<SortPattern> = mutableListOf<SortPattern>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty identifier. The assignment fires the observable
        // delegate, which fills coterieDetail from SingleCoterieCache before any later step here
        // reads it.
        identifier = intent.getStringExtra(KeyConstants.IDENTIFIER) ?: ""
        // The extra must be present, because a null cannot be cast to the non-null Partition;
        // start() always puts it.
        partition = intent.getSerializableExtra(KeyConstants.PARTITION) as Partition

        val binding = DataBindingUtil.setContentView<AbstractAreaFeedBinding>(
            this,
            R.layout.activity_area_feed
        )

        binding.setPartition(partition)

        // Pads the toolbar and pushes the refresh layout down by the status-bar height, because
        // the status bar is not coloured for this screen.
        applyStatusBarPadding(toolbar)
        applyStatusBarMarginTop(areaRefresh)

        // Both adapters need their holders registered before the detail and activity observers
        // start loading items into them.
        initHeader()
        initLabels()

        // launch on Dispatchers.Main is queued rather than run inline, so initUI runs after
        // onCreate returns, by which time subscribeUI has created the view models that refreshArea
        // uses. If the cache has no space, initUI never runs, and no refresh, toolbar action or
        // publish button is wired.
        launch {
            // coterieDetail is the cached detail of the space, set with the identifier above.
            coterieDetail?.space?.let { initUI(it) }
        }

        // Shows the partition from the intent right away; the detail observer calls it again with
        // the server copy.
        applyPartition(partition)
        subscribeUI()
    }

    /**
     * Registers the three header item types on one adapter. The maps are extra data handed to the
     * holders: notices get the identifier and partition id, and punch cards are flagged as coming
     * from this feed.
     */
    private fun initHeader() = headerRecyclerView.run {
        // Item animations are turned off, because the notice, punch and upload rows are often
        // swapped in place.
        itemAnimator = null
            //注册公告
        headerAdapter.register(
            NoticePinHolder::class.java,
            null,
            mapOf("identifier" to identifier, "partitionID" to partition.id)
        )
            //注册打卡
        headerAdapter.register(
            AreaFeedPunchHolder::class.java, headerListener,
            mapOf("identifier" to identifier, "fromAreaFeed" to true)
        )
            //注册上传
        headerAdapter.register(
            RegisterItem(
                R.layout.layout_view_topic_upload,
                UploadProgressHolder::class.java,
                uploadListener
            )
        )

        headerAdapter.attachTo(this@AreaFeedActivity.headerRecyclerView)
    }

    /**
     * Property initializers run at construction, before onCreate, so this listener already exists
     * when initHeader registers it even though it is declared further down.
     */
    private val headerListener = PunchItemClickListener(this)

    private val uploadListener = UploadItemClickListener(this)

    /**
     * Calls updateLabelLayout first so that the strip has a layout manager before the adapter is
     * attached.
     */
    private fun initLabels() {
        // On this first call the layout manager is whatever the layout gave; when it is not a
        // LinearLayoutManager, for example null, the else branch installs the horizontal strip.
        updateLabelLayout()
        labelAdapter.register(
            RegisterItem(
                R.layout.widget_indicator_label,
                IndicatorLabelHolder::class.java,
                labelListener,
                mapOf("identifier" to identifier)
            )
        )
        labelRecycleView.apply {
            itemAnimator = null
            labelAdapter.attachTo(this)
        }
    }

    /**
     * Toggles the label strip between a single horizontal row and a wrapping flow layout. From a
     * LinearLayoutManager it switches to FlowLayoutManager with no padding and turns the arrow to
     * 180 degrees. Otherwise it returns to a horizontal LinearLayoutManager with 30dp of right
     * padding and the arrow at 0 degrees.
     */
    private fun updateLabelLayout() {
        labelUp.background =
            getSvgDrawable(this@AreaFeedActivity, R.drawable.svg_arrow_down_black)
        labelRecycleView.let {
            it.layoutManager = if (it.layoutManager is LinearLayoutManager) {
                labelRecycleView.setPadding(
                    0,
                    0,
                    0,
                    0
                )
                labelUp.animate().setDuration(100).rotation(180f)
                    .start()

                FlowLayoutManager().apply { setRowThreshold(Float.MAX_VALUE) }
            } else {
                // The 30dp end padding in row mode leaves room beside the expand arrow.
                labelRecycleView.setPadding(
                    0,
                    0,
                    dp2px(this@AreaFeedActivity, 30f),
                    0
                )
                labelUp.animate()
                    .setDuration(100)
                    .rotation(0f)
                    .start()
                LinearLayoutManager(
                    this,
                    RecyclerView.HORIZONTAL,
                    false
                )
            }
        }
    }

    /**
     * Wires everything that needs the cached space: the pager behaviour, the app-bar offset
     * listener, the toolbar actions, the theme colours, the publish button and the sort-bar blank
     * click.
     */
    private fun initUI(coterie: Coterie) {
        // FeedBehaviour shares the expandedPositions set with this activity; it is added as a page
        // listener here and removed again in onDestroy.
        feedBehaviour = FeedBehaviour(
            expandedPositions,
            appbar,
            floatDesView
        )
        feedBehaviour?.let {
            feedsViewPager.addOnPageChangeListener(it)
        }
        appbar.addOnOffsetChangedListener(appBarOffsetListener)

        // 返回
        action_back.setOnClickListener { finish() }
        // 设置
        action_setting.setOnClickListener {
            AreaSettingActivity.start(this@AreaFeedActivity, partition.id, identifier)
        }
        // 搜索
        action_search.setOnClickListener {
            CoterieSearchActivity.start(this, CoterieSearchActivity.labelType, identifier)
        }

        // 主题色
        coterie.theme_color?.let {
            toolbar.background = createGradientDrawable(it.covert())
            // The toolbar starts fully transparent; the offset listener raises its alpha as the
            // header scrolls away.
            toolbar.background.alpha = 0

            areaRefresh.setColorSchemeColors(it.color())
            // Keeps the spinner unscaled and sets its resting offset to 250 pixels, below the
            // status-bar margin applied in onCreate.
            areaRefresh.setProgressViewEndTarget(false, 250)
            areaRefresh.setOnRefreshListener {
                refreshArea()
            }
            // Posted so that it runs after layout. Setting isRefreshing from code does not call
            // the refresh listener, so refreshArea is called explicitly to do the first load.
            areaRefresh.post {
                areaRefresh.isRefreshing = true
                refreshArea()
            }
        }

        // 发布按钮
        coterie.theme_color?.let {
            // The button background is two ovals in a LayerDrawable: the theme gradient
            // underneath, then a transparent oval whose 1dp dark stroke is drawn on top as the
            // outline.
            val themeDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                colors = it.covert()
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
            }

            val rippleDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(dimenPixelSize(R.dimen.dimen_1), color(R.color.black_text_8))
            }

            fb.background = LayerDrawable(arrayOf(themeDrawable, rippleDrawable))

            // Guards against double taps and the isOtherUIExisting check, then reads the stored
            // upload topic off the main thread before deciding whether a new post may start.
            fab.setOnClickListener {
                if (isRapidClick()) {
                    return@setOnClickListener
                }
                if (!it.context.isOtherUIExisting()) return@setOnClickListener
                //1、如果是没有发送或者，发送成功，就走正常
                //2、如果是有发送中，发送失败状态，就走等待逻辑
                mTopicEditorRepository.queryUploadTopic(identifier)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ topic ->
                        if (topic.isUpload != 0 && topic.isUpload != 2) {
                            AreaDetailCache.get(partition.id)?.let { detail ->
                                checkPostTopicPermission(detail.partition)
                            }
                        } else {
                            toast(string(R.string.is_not_enable_publish_topic))
                        }
                    }, {
                        // EmptyResultSetException means no stored upload topic exists for this
                        // space, so posting is allowed; other errors are dropped. Either path
                        // needs an AreaDetailCache entry for this partition to continue.
                        when (it) {
                            is EmptyResultSetException -> {
                                AreaDetailCache.get(partition.id)?.let { detail ->
                                    checkPostTopicPermission(detail.partition)
                                }
                            }
                        }
                    }).bindToActivityLifecycle(this)
            }
        }

        // 上方标签筛选按钮点击
        labelUpLayout.setOnClickListener { updateLabelLayout() }

        // 排序栏空白处点击
        floatDesView.setOnTabBlankClickListener {
            feedBehaviour?.deploy()
            val adapter = feedsViewPager.adapter

            if (adapter is TopicsPagerAdapter) {
                val fragment = adapter.currentFragment()
                if (fragment is TopicsFragment) {
                    fragment.scrollToTop()
                }

                // Removes the current page index from expandedPositions; the set holds each index
                // at most once, so this removes at most one entry.
                val needDel = expandedPositions.filter { it == feedsViewPager.currentItem }
                needDel.forEach {
                    expandedPositions.remove(it)
                }
            }
        }
    }

    /**
     * Handles taps on the label strip, treating the trailing invalid-type entry as a settings
     * shortcut rather than a filter.
     */
    private val labelListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // Every item except a trailing invalid-type entry is a filter. For example, with
            // labels [All, A, B, -1], taps at 0 to 2 move the selection, and a tap at 3 opens
            // label settings unless membership has expired.
            if (position != labels.size - 1 || labels[position].type_name != LabelType.invalid.name) {
                val clickedIndex = labels.indexOfFirst { it.isClicked }
                labels[clickedIndex].isClicked = false
                labels[position].isClicked = true
                labelAdapter.notifyDataSetChanged()
                selectedLabelPos = position
                // Passing true makes onSortChanged reload the visible page immediately and mark
                // the other pages for a later reload.
                onSortChanged(true)
                return
            }
            if (coterieDetail?.me?.expired == true) {
                toast(string(R.string.try_after_renew_pay))
                return
            }
            LabelSetActivity.launch(this@AreaFeedActivity, identifier, partition.id)
        }
    }

    /**
     * Fires both loads; the results come back through the getDetail and getActivity observers in
     * subscribeUI.
     */
    private fun refreshArea() {
        areaFeedViewModel.loadAreaDetail(identifier, partition.id)
        areaFeedViewModel.loadAreaActivity(identifier, partition.id)
    }

    /**
     * Fills the header from a partition; it is used with the intent copy first and with the server
     * copy later.
     */
    private fun applyPartition(partition: Partition) {
        areaName.text = partition.name
        areaDesc.text = partition.desc
        // The description is hidden when it is null or only whitespace.
        areaDesc.setVisible(!partition.desc.isNullOrBlank())

        val imageUrl = partition.avatar.url

        // The mask is a top-to-bottom gradient from a transparent colour to a translucent black
        // and fades in over 250ms, so the header text stays readable over the image.
        shadowMaskAll.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            mutableListOf(
                color(R.color.color_FFFFFF_00),
                color(R.color.color_000000_32)
            ).toIntArray()
        )

        shadowMaskAll.animate().alpha(1f).setDuration(250).start()

        // 头部背景
        GlideLoader.with(MyApp.instance).load(imageUrl).into(areaImage)
    }

    /**
     * Builds the topic pager and both sort bars on the first detail. On later details it only
     * refreshes the visible TopicsFragment.
     */
    private fun bindAreaDetail(data: AreaDetail) {

        // This local shadows the identifier property with the cached space's identifier; when the
        // cache has no space, nothing is bound.
        val identifier = coterieDetail?.space?.identifier
            ?: return

        val topLabels = data.pinned_labels
        // 置顶标签
        addTopLabelsVisibility(topLabels)

        // The run block builds the pager and returns null, so a freshly built pager is not
        // refreshed again here. Only an adapter that already existed reaches the refresh at the
        // end of the method.
        val adapter = (feedsViewPager.adapter as? TopicsPagerAdapter) ?: kotlin.run {

            // 初始化话题页面
            val sortPatternKey = coterieDetail?.space?.sort_pattern

            if (sortPatterns.isEmpty()) sortPatterns = defaultSortPatterns()

            // An empty or null key selects pattern 0; otherwise indexOfFirst returns the matching
            // pattern's index, or -1 if no pattern has that key.
            var sortPatternIndex = if (sortPatternKey.isNullOrEmpty()) {
                0
            } else {
                sortPatterns.indexOfFirst {
                    it.pattern_key == sortPatternKey
                }
            }

            // Resets a failed lookup, for example a key "hot" absent from the list giving -1, back
            // to pattern 0.
            if (sortPatternIndex !in 0..sortPatterns.size) {
                sortPatternIndex = 0
            }

            // The page parameters take the starting tab from desView and the chosen pattern's key.
            feedsViewPager.adapter = TopicsPagerAdapter(
                this@AreaFeedActivity.supportFragmentManager,
                tabs,
                FeedPageParam(
                    identifier,
                    partitionId = partition.id,
                    tabPos = desView.tabPos,
                    sortPatternKey = sortPatterns[sortPatternIndex].pattern_key
                )
            )

            // Both sort bars get the same pager, labels and pattern index, so that the offset
            // listener can swap one for the other and carry the state across.
            floatDesView.setup(
                feedsViewPager,
                topLabels,
                listener = this,
                selectLabelPos = sortPatternIndex,
                sortPatterns = sortPatterns
            )

            desView.setupWithLabels(
                feedsViewPager,
                topLabels,
                listener = this,
                selectLabelPos = sortPatternIndex,
                sortPatterns = sortPatterns
            )

            feedsViewPager.visibility = View.VISIBLE
            // Keeps up to 10 pages on each side alive, so the TopicsFragments that onSortChanged
            // and updateTopLabel find among the fragment manager's fragments stay attached.
            feedsViewPager.offscreenPageLimit = 10
            return@run null
        }
        if (adapter != null) (adapter.currentFragment() as? TopicsFragment)?.refresh()
    }

    /**
     * Pushes the current label and sort key into every attached TopicsFragment. It acts only when
     * the pager's current page is a TopicsFragment.
     */
    override fun onSortChanged(isAll: Boolean) {
        (feedsViewPager.adapter as? TopicsPagerAdapter)?.let { adapter ->
            val current = adapter.currentFragment()
            if (current is TopicsFragment) {
                supportFragmentManager.fragments.forEach { fragment ->
                    if (fragment is TopicsFragment) {
                        // The sort key is taken from whichever bar is showing, because only one of
                        // the two is visible at a time and each keeps its own selection.
                        fragment.updateFilter(
                            selectedLabelPos,
                            when (floatDesView.visibility == View.VISIBLE) {
                                true -> floatDesView.selectedKey
                                false -> desView.selectedKey
                            }
                        )
                        // When isAll is true, the visible page is reset and reloaded now. Every
                        // other page, and the visible one when isAll is false, is reset and marked
                        // as not loaded instead.
                        if (isAll && fragment == current) {
                            fragment.resetData()
                            current.refresh()
                        } else {
                            fragment.resetData()
                            fragment.setDataLoaded(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the label strip and its divider when there are fewer than two labels; for example, a
     * list holding only one label gives nothing to choose between.
     */
    private fun addTopLabelsVisibility(topLabels: List<Label>) {
        if (topLabels.size < 2) {
            multiFlowLayout.visibility = View.GONE
            tabLabelDivider.visibility = View.GONE
        } else {
            multiFlowLayout.visibility = View.VISIBLE
            tabLabelDivider.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the label list from the detail's pinned labels. The synchronous part loads the list
     * at once, while the permission reply arrives later and adds or removes the admin entry on its
     * own.
     */
    private fun bindPinnedLabels(data: AreaDetail) {
        // Needs both the cached detail and its member info; without them the strip is left
        // untouched.
        if (coterieDetail != null && coterieDetail?.me != null) {
            val topLabels = data.pinned_labels
            addTopLabelsVisibility(topLabels)
            labels.clear()
            labels.addAll(topLabels)

            // 请求是否有标签权限
            CoterieReq.checkPermission(
                identifier,
                partition.id,
                Permissions.edit_pinned_label.name
            )
                .applyNetSchedulers()
                .compose(netTransformer())
                .subscribe({
                    // An authorised user gets the synthetic "-1" entry appended once, guarded
                    // against duplicates, and the adapter receives only that new item. Failed
                    // requests are ignored.
                    if (it.is_authorized) {
                        val authLabel = labels.firstOrNull { label -> label.id == "-1" }
                        if (authLabel == null) {
                            labels.add(
                                Label(
                                    "-1",
                                    "",
                                    Role.admin,
                                    0
                                ).apply {
                                    type_name = LabelType.invalid.name
                                }
                            )
                            labelAdapter.loadData(labels.last())
                        }
                    } else {
                        // When permission is denied, any admin entry left from earlier is removed
                        // from both the list and the adapter.
                        val authLabel = labels.firstOrNull { label -> label.id == "-1" }
                        authLabel?.let {
                            labels.remove(it)
                            labelAdapter.removeData(it)
                        }
                    }
                }, {
                })
                .bindToActivityLifecycle(this)

            // Keeps the previous selection when it still fits. For example, a saved position 4
            // with 3 labels falls back to 0. With one label or none, no flag is set.
            if (labels.size > 1) {
                val selectPos = when {
                    labels.size > selectedLabelPos -> selectedLabelPos
                    else -> 0
                }
                labels[selectPos].apply { isClicked = true }
                selectedLabelPos = selectPos
            }

            labelAdapter.removeAllData()
            labelAdapter.loadData(labels)

            // Waits for a layout pass in which the strip has a width, then removes itself so that
            // it runs once. The expand arrow is shown only when the row can still scroll to the
            // right, meaning the labels overflow.
            labelRecycleView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (labelRecycleView.width > 0) {
                        labelRecycleView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        labelUpLayout.visibility = when {
                            labelRecycleView.canScrollHorizontally(1) -> View.VISIBLE
                            else -> View.GONE
                        }
                    }
                }
            })
        }
    }

    /**
     * The view models come from this activity's ViewModelProviders scope, so they survive
     * configuration changes. The observers registered here only get values once the activity is
     * started, after the sortPatterns assignment at the end of this method.
     */
    private fun subscribeUI() {
        areaFeedViewModel =
            ViewModelProviders.of(this, AreaFeedViewModel.ViewModelFactory())
                .get(AreaFeedViewModel::class.java)
        topicsViewModel =
            ViewModelProviders.of(this, TopicViewModel.TopicViewModelFactory())
                .get(TopicViewModel::class.java)
        permissionViewModel =
            ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
                .get(PermissionsViewModel::class.java)

        // A non-null value adds a punch card to the header; null asks refreshPunch to update the
        // existing punch items instead.
        areaFeedViewModel.getActivity().observe(this) {
            it?.let {
                headerAdapter.addPunch(it)
            } ?: kotlin.run { headerAdapter.refreshPunch() }
        }

        // A null detail closes the screen. Otherwise the steps run in order: merge the partition,
        // show the notices, redraw the header, bind the pager and labels, stop the spinner, and
        // restore the upload row.
        areaFeedViewModel.getDetail().observe(this) {
            it?.let {
                partition.copyOther(it.partition)
                headerAdapter.updateNotices(
                    Notices(
                        it.notice_topics.toMutableList(),
                        count = it.notice_topics_count
                    )
                )
                applyPartition(it.partition)

                bindAreaDetail(it)
                bindPinnedLabels(it)

                areaRefresh.isRefreshing = false
                loadTopics()
            } ?: finish()
        }

        // auth is true when the value is null or false. Only when noPermission is true does the
        // screen fall back to an unfiltered pager with a single whole-type label, an empty header
        // and disabled actions.
        areaFeedViewModel.getNoPermission().observe(this) { noPermission ->
            val auth = noPermission?.not() ?: true

            when {
                auth.not() -> {

                    val arrayLabel = arrayOf(
                        Label(
                            "",
                            "",
                            Role.members,
                            0
                        )
                    )
                    // map is used only for its side effect of marking each label as the whole
                    // type; its result is discarded.
                    arrayLabel.map {
                        it.type_name = LabelType.whole.name
                    }

                    val noPermissionLabels = arrayLabel.toMutableList()


                    (sortPatterns[0].pattern_key).let {
                        feedsViewPager.adapter = TopicsPagerAdapter(
                            this@AreaFeedActivity.supportFragmentManager,
                            tabs,
                            FeedPageParam(
                                identifier,
                                partitionId = partition.id,
                                tabPos = desView.tabPos,
                                sortPatternKey = it,
                                isFilter = false
                            )
                        )

                        floatDesView.setup(
                            feedsViewPager,
                            noPermissionLabels,
                            listener = this@AreaFeedActivity,
                            selectLabelPos = 0,
                            sortPatterns = sortPatterns
                        )

                        desView.setupWithLabels(
                            feedsViewPager,
                            noPermissionLabels,
                            listener = this@AreaFeedActivity,
                            selectLabelPos = 0,
                            sortPatterns = sortPatterns
                        )

                        feedsViewPager.visibility = View.VISIBLE
                        feedsViewPager.offscreenPageLimit = 10

                    }

                    // One label is below the two-label threshold, so the strip and divider are
                    // hidden.
                    addTopLabelsVisibility(noPermissionLabels)
                    headerAdapter.removeAllData()
                }
            }

            // Follows auth: pull-to-refresh and the spinner stay off without permission, and
            // settings, search and the publish button are hidden.
            areaRefresh.isRefreshing = auth

            areaRefresh.isEnabled = auth

            action_setting.setVisible(auth)
            action_search.setVisible(auth)
            fabLayout.setVisible(auth)
        }

        // Stops the spinner once topic loading reports false or null; true leaves it running.
        topicsViewModel.loadingState.observe(this) {
            when (it) {
                null, false ->  {
                    areaRefresh.isRefreshing = false
                }
                true -> {}
            }
        }

        val parseViewModel by lazy {
            ViewModelProvider(this).get(ParseVideoViewModel::class.java)
        }

        // The error is cleared after the toast, so that LiveData does not redeliver the same error
        // and show the toast twice.
        parseViewModel.parseError.observe(this) {
            when {
                it == null -> Unit
                else -> {
                    showToast(string(R.string.video_play_failed))
                    parseViewModel.parseError.value = null
                }
            }
        }

        // Opens the full-screen player with the parsed URL, headers and cover, then clears the
        // result so that it is not replayed on redelivery.
        parseViewModel.parseResult.observe(this) { pair ->
            val result = pair ?: return@observe
            val data = result.second
            VideoFullActivity.start(
                this,
                identifier,
                data.videoUrl,
                VideoFullActivity.typeParsed,
                AttachmentVideo().apply {
                    headers = data.headers
                    url = data.videoUrl
                    cover_url = data.cover
                }
            )

            parseViewModel.parseResult.value = null
        }

        // Prefers the server-configured patterns from HomeConfig and uses the built-in defaults
        // when none have arrived.
        val sortPatternsValue = HomeConfig.sortPatterns.value
        sortPatterns = if (sortPatternsValue != null) sortPatternsValue
        else defaultSortPatterns()
    }

    /**
     * Only events for this space are used. A finished punch with a topic is inserted into the
     * header and may move the label selection; without a topic, the punch list is reloaded from
     * the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishPunchEvent(it: PunchTopicEvent) {
        Log.d("MyEventBus", javaClass.name + " FinishPunchEvent " + it)
        if (it.identifier != coterieDetail?.space?.identifier) return

        it.topic?.let {
            headerAdapter.addPunch(it)
            switchLabel(it)
            return
        }

        areaFeedViewModel.loadAreaActivity(identifier, partition.id)
    }

    /**
     * After a new topic appears, aligns the label strip with the topic's first pinned label and
     * posts a TopicIdentifierHolder so the pages can show the topic.
     */
    private fun switchLabel(topic: Topic) {

        val detail = AreaDetailCache.get(partition.id)
        val topicLabel = topic.labels?.asSequence()?.filter { it.isPinned }?.firstOrNull()
        val allLabel = detail?.pinned_labels
        val currentLabel: Label? = labels[selectedLabelPos]

        // Nothing happens when the cached detail has no pinned labels.
        if (allLabel.isNullOrEmpty() || currentLabel == null) return

        if (labelLayout.visibility == View.VISIBLE) {
            // Moves the selection when the topic's label differs from the current one, or when the
            // topic has no pinned label but a non-first label is selected. For example, with
            // selection 2 and an unlabelled topic, the selection moves to 0.
            if ((topicLabel != null || selectedLabelPos != 0) &&
                (topicLabel == null || topicLabel.id != currentLabel.id)
            ) {
                // labelPos is an index into pinned_labels, which lines up with labels because
                // labels is filled from that same list and any admin entry is only appended at the
                // end.
                val findLabel = allLabel.firstOrNull { label -> label.id == topicLabel?.id }
                val labelPos = when {
                    findLabel != null -> allLabel.indexOf(findLabel)
                    else -> 0
                }
                selectLabel(labelPos)
                // On the first tab, the post and the reload wait 1200ms after the selection
                // changes; other tabs post at once.
                if (desView.tabPos == 0) {
                    labelLayout.postDelayed({
                        EventBus.getDefault().post(
                            TopicIdentifierHolder(
                                identifier,
                                topic
                            )
                        )
                        onSortChanged(true)
                    }, 1200L)
                } else {
                    EventBus.getDefault().post(
                        TopicIdentifierHolder(
                            identifier,
                            topic
                        )
                    )
                }
            } else {
                EventBus.getDefault().post(
                    TopicIdentifierHolder(
                        identifier,
                        topic
                    )
                )
            }
        } else {
            EventBus.getDefault().post(
                TopicIdentifierHolder(
                    identifier,
                    topic
                )
            )
        }

        // On the second tab, after 1200ms, the pager returns to the first page and reloads it.
        if (desView.tabPos == 1) {
            labelLayout.postDelayed({
                feedsViewPager?.setCurrentItem(0)
                onSortChanged(true)
            }, 1200L)

        }
    }

    /**
     * Reloads the punch cards when a punch subject changes in this space.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(it: PunchSubjectUpdateEvent) {
        Log.d("MyEventBus", javaClass.name + " PunchSubjectUpdateEvent " + it)
        if (it.identifier != identifier) return
        areaFeedViewModel.loadAreaActivity(identifier, partition.id)
    }

    /* 在上传成功状态下，选择属于自己标签 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(it: PunchTopicSelectEvent) {
        Log.d("MyEventBus", javaClass.name + " PunchSucceedEvent " + it)
        if (it.identifier != identifier) return
        areaFeedViewModel.loadAreaActivity(identifier, partition.id)
        if (it.topic.display) {
            switchLabel(it.topic)
        }
    }

    /**
     * Clears the flag at whatever label sits at selectedLabelPos, sets it on pos, and then updates
     * the index. Both indices must be valid for labels.
     */
    private fun selectLabel(pos: Int) {
        labels[selectedLabelPos].isClicked = false
        labels[pos].isClicked = true
        labelAdapter.notifyDataSetChanged()
        selectedLabelPos = pos
    }

    /**
     * updateNotices is the adapter's addFirstItem helper, used to put the Notices block into the
     * header.
     */
    private fun showNotices(notices: Notices) {
        headerAdapter.updateNotices(notices)
    }

    /* 发送编辑文章 */
    private fun checkPostTopicPermission(partition: Partition) {

        // Hands checkPermission a block that opens the editor. The label passed is null when the
        // list is empty or every entry is the invalid type; otherwise it is the clicked label, if
        // any, tagged with this screen's partition.
        permissionViewModel.checkPermission(
            identifier,
            partition.id,
            Permissions.create_topic.name
        ) {
            NewEditorActivity.start(
                this@AreaFeedActivity,
                "TOPIC_EDITOR",
                coterieDetail?.space,
                labels
                    .takeIf {
                        // 全部标签不允许选择
                        !(it.all { it.type_name == LabelType.invalid.name }) && it.isNotEmpty()
                    }
                    ?.firstOrNull {
                        it.isClicked
                    }
                    ?.also {
                        it.partition = this@AreaFeedActivity.partition
                    },
                partition = partition)
        }
    }

    /**
     * An empty string means no pending message. toastEvent fills it and onResume shows it once,
     * then clears it.
     */
    private var toastMsg: String = ""

    override fun onResume() {
        super.onResume()
        if (toastMsg.isNotEmpty()) {
            showToast(toastMsg)
            toastMsg = ""
        }
    }

    /**
     * Keeps the shared video player in step with this screen's lifecycle, resuming here and
     * pausing in onPause.
     */
    override fun onPostResume() {
        super.onPostResume()
        GSYVideoManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
        /* exit h5 animation view */
        MessageBus.post("html_loading", 0)
    }

    /**
     * When a video is in full-screen mode, back first leaves full screen instead of closing the
     * activity.
     */
    override fun onBackPressed() {
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Rebuilds the upload row from the stored upload topic of this space; a record that belongs to
     * another partition is ignored.
     */
    private fun loadTopics() {
        mTopicEditorRepository.queryUploadTopic(identifier)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.partitionId != partition.id) return@subscribe

                // A record stuck at state 2 with no UploadService running is downgraded to 0, so
                // it gets the state-0 row instead of a live progress bar.
                val serviceRunning = isUploadServiceRunning()
                if (!serviceRunning &&
                    it.isUpload == 2
                ) it.isUpload = 0

                lastUploadId = it.id.toLong()
                when (it.isUpload) {
                    // State 0 shows a row built with false; state 1 removes any row; state 2
                    // resumes at the progress saved under the identifier; other values show a row
                    // with progress 0.
                    0 -> headerAdapter.updateUploadProgress(UploadProgress(false))
                    1 -> headerAdapter.indexOfUploadProgress().also {
                        if (it != -1) {
                            headerAdapter.removeData(it)
                            // Posted so that item decorations are recomputed after the removal has
                            // been laid out.
                            headerRecyclerView.post { headerRecyclerView.invalidateItemDecorations() }
                        }
                    }
                    2 -> {
                        val progress = this@AreaFeedActivity.getInteger(identifier, 0)
                        headerAdapter.updateUploadProgress(
                            UploadProgress(uploadSucceed = true, progress = progress ?: 0)
                        )
                    }
                    else -> headerAdapter.updateUploadProgress(UploadProgress(uploadSucceed = true, progress = 0))
                }
            }, {
                // EmptyResultSetException means nothing is stored for this space, so any leftover
                // upload row is removed.
                when (it) {
                    is EmptyResultSetException -> {
                        headerAdapter.indexOfUploadProgress().also {
                            if (it != -1) {
                                headerAdapter.removeData(it)
                                headerRecyclerView.post { headerRecyclerView.invalidateItemDecorations() }
                            }
                        }
                    }
                }
            })
            .bindToActivityLifecycle(this)
    }

    /**
     * Updates the header's upload row from the upload service's progress events for this space.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadTopicEvent(it: UploadTask) {
        Log.d("MyEventBus", javaClass.name + " UploadTopicEvent " + it)
        if (it.identifier != identifier) return
        // An upload into another partition of the same space does not touch the row here; it only
        // returns the pager to the first page when another tab is showing.
        if (it.partitionId != partition.id) {
            if (desView.tabPos != 0) {
                feedsViewPager.setCurrentItem(0)
            }
            return
        }

        lastUploadId = it.uploadTopicId
        when (it.upload) {
            UpLoad.start -> {
                val index = headerAdapter.indexOfUploadProgress()

                // Progress never goes backwards. For example, with 40 saved and an event at 35,
                // both the shown and the saved value stay at 40.
                if (it.progress < this@AreaFeedActivity.getInteger(identifier, 0) ?: 0) {
                    it.progress = this@AreaFeedActivity.getInteger(identifier, 0) ?: 0
                }
                this@AreaFeedActivity.putInt(identifier, it.progress)

                // An existing row is updated through a progress payload; otherwise a new row is
                // added.
                if (index != -1) {
                    headerAdapter.notifyItemChanged(index, it.progress)
                } else {
                    headerAdapter.updateUploadProgress(UploadProgress(progress = it.progress))
                }
            }
            UpLoad.succeed -> {
                val index = headerAdapter.indexOfUploadProgress()
                if (index != -1) {
                    headerAdapter.removeData(index)
                    headerRecyclerView.post { headerRecyclerView.invalidateItemDecorations() }
                }

                // If the uploaded topic is one of the pinned notices, it is replaced with its
                // formatted form. return@let leaves only the notice scan, so the label handling
                // below still runs.
                it.topic?.let { topic ->
                    // 如果是公告
                    val item = headerAdapter.list.filterIsInstance<Notices>().firstOrNull()
                    item?.let { notices ->
                        val notesIndex = headerAdapter.getDataIndex(notices)
                        notices.items.forEachIndexed { noticePos, notice ->
                            if (notice.id == topic.id) {
                                notices.items[noticePos] = topic.format()
                                headerAdapter.notifyItemChanged(notesIndex)
                                return@let
                            }
                        }
                    }

                    // The topic is flagged as belonging to the whole label only when the selected
                    // label is the whole one and the first tab is showing.
                    topic.isWholeLabel =
                        labels[selectedLabelPos].isWholeLabel(labels) && desView.tabPos == 0

                    switchLabel(topic)
                }

            }

            // A failure clears the saved progress, then marks the existing row failed through a
            // false payload, or adds a failed row if none exists.
            UpLoad.failed -> {
                this@AreaFeedActivity.putInt(identifier, 0)
                val index = headerAdapter.indexOfUploadProgress()
                if (index != -1) index
                    .let {
                        (headerAdapter.list[it] as? UploadProgress)?.uploadSucceed = false
                        headerAdapter.notifyItemChanged(it, false)
                    } else headerAdapter.updateUploadProgress(
                    UploadProgress(uploadSucceed = false)
                )
            }
            // A stop clears the saved progress and removes the row; any other state only clears
            // the saved progress.
            UpLoad.stop -> {
                this@AreaFeedActivity.putInt(identifier, 0)
                headerAdapter.indexOfUploadProgress().also {
                    if (it != -1) {
                        headerAdapter.removeData(it)
                    }
                }
            }
            else -> {
                this@AreaFeedActivity.putInt(identifier, 0)
            }
        }
    }

    /**
     * Only RESULT_OK results are handled; cancelled screens change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.HEADER_REFRESH -> {
                    // Posted so that decorations are recomputed and the list scrolls to the top
                    // after the returning screen's changes have been laid out.
                    headerRecyclerView.post {
                        headerRecyclerView.invalidateItemDecorations()
                        headerRecyclerView.scrollToPosition(0)
                    }
                }
                RequestCodes.PUNCH_RESULT -> {
                    (data?.getSerializableExtra(KeyConstants.TOPIC) as? Topic)?.let { topic ->
                        val cachePath = "${CacheDirs.dir()}/${UUID.randomUUID()}.1"

                        // Captures root_view as a bitmap and saves it under the cache dir with a
                        // random UUID name; PunchShareCallback receives the topic and the path
                        // once the file is written.
                        root_view.getBitmap()?.saveToSdcard(cachePath, PunchShareCallback(topic, cachePath, this@AreaFeedActivity))
                    }
                }
                RequestCodes.AREA_UPDATE -> {
                    (data?.getSerializableExtra(KeyConstants.TOPIC) as? Topic)?.let { topic ->

                        supportFragmentManager.apply {
                            // The update listener hands the returned topic to
                            // UploadService.updateTopic.
                            AreaUpdateDialog.newInstance().apply {
                                identifier = this@AreaFeedActivity.identifier
                                setOnUpdateListener { UploadService.updateTopic(topic) }
                            }.show(this, AreaUpdateDialog::class.java.simpleName)
                        }
                    }
                }
            }
        }
    }

    /**
     * 刷新标签
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTopLabel(event: LabelUpdateEvent) {

        // Replaces the label list after the labels change elsewhere. A null list is ignored.
        val labelsTemp = event.labels ?: return

        //默认选中的值
        val defaultLabel = labels[selectedLabelPos]

        labels.clear()
        labels.addAll(labelsTemp)

        //以前的标签
        val preLabels = ArrayList<Label>()
        // A copy of the incoming labels, taken before the admin entry is appended; it is used only
        // to find the previous selection's new position.
        preLabels.addAll(labels)

        // 先查看自己是不是管理员，分区管理员同样可以设置标签
        val admins = coterieDetail?.me?.role in listOf(UserRole.admin, UserRole.co_admin)
        if (admins ||
            AreaDetailCache.get(partition.id)?.partition_admin_ids
                ?.contains(coterieDetail?.me?.id) == true
        ) {
            labels.add(
                Label(
                    "-1",
                    "",
                    Role.admin,
                    0
                ).apply {
                    type_name = LabelType.invalid.name
                }
            )
        }

        labelAdapter.removeAllData()
        labelAdapter.loadData(labels)

        labelRecycleView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (labelRecycleView.width > 0) {
                    labelRecycleView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Unlike bindPinnedLabels, this also keeps the arrow when the strip is in flow
                    // mode, so that the user can fold it back.
                    labelUpLayout.visibility = when {
                        (labelRecycleView.layoutManager is FlowLayoutManager) ||
                                labelRecycleView.canScrollHorizontally(1) -> View.VISIBLE
                        else -> View.GONE
                    }
                }
            }
        })
        // Looks for the previously selected label by id. For example, if the selected label was
        // deleted, position is -1, so the first label is selected and every page is reloaded.
        var position = preLabels.indexOfFirst {
            it.id == defaultLabel.id
        }
        var needRefresh = false
        // 不在内部的标签的时候
        if (position < 0) {
            position = 0
            needRefresh = true
        }
        selectLabel(position)

        // Visibility uses the list without the admin entry, so that the entry alone does not
        // reveal the strip.
        addTopLabelsVisibility(labelsTemp)

        val feedFrag = (feedsViewPager.adapter as? TopicsPagerAdapter)?.currentFragment()
        if (feedFrag is TopicsFragment) {

            // Every attached TopicsFragment reloads its labels, but only while the visible page is
            // a TopicsFragment.
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is TopicsFragment) {
                    fragment.refreshLabels()
                }
            }
        }

        if (needRefresh) {
            onSortChanged(true)
        }
    }

    /**
     * Edits the Notices block in the header, creating an empty one if none is present: newly
     * pinned topics go first; cancelled notices and topics moved to another partition are removed
     * by id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateNotice(it: TopicOperationEvent) {
        Log.d("MyEventBus", javaClass.name + " TopicOperationEvent " + it)
        var notices = headerAdapter.list.filterIsInstance<Notices>().firstOrNull()
            ?: Notices(mutableListOf())
        when (it.operation) {
            TopicOperation.SET_AREA_NOTICE -> {
                notices.items.add(0, it.topic.format())
            }
            TopicOperation.CANCEL_AREA_NOTICE, TopicOperation.UPDATE_PARTITION -> {
                notices.items.removeAll { notice -> notice.id == it.topic.id }
            }
            else -> Unit
        }
        showNotices(notices)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun noticeDeleteEvent(it: NoticeDeleteEvent) {
        Log.d("MyEventBus", javaClass.name + " NoticeDeleteEvent " + it)
        // deleteNotice is the adapter extension that drops the matching notice item.
        headerAdapter.deleteNotice(it.topic)
    }

    /**
     * Runs on the posting thread with priority 100, ahead of lower-priority subscribers. It
     * removes the sticky event so that it is not delivered again, and keeps the text for the next
     * onResume.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 100)
    fun toastEvent(it: PunchMessageEvent) {
        Log.d("MyEventBus", javaClass.name + " ToastEvent " + it)
        toastMsg = it.msg
        EventBus.getDefault().removeStickyEvent(it)
    }

    /**
     * Removes the page listener, releases every video, dismisses the option dialog if it is
     * showing, and cancels running coroutines before the base teardown.
     */
    override fun onDestroy() {
        // 移除页面切换监听
        feedBehaviour?.let {
            feedsViewPager.removeOnPageChangeListener(it)
        }
        GSYVideoManager.releaseAllVideos()
        if (uploadOptionDialog.isAdded) {
            uploadOptionDialog.dismissAllowingStateLoss()
        }
        coroutineJob.cancel()
        super.onDestroy()
    }

    /**
     * Compares class names with the running services. getRunningServices still lists the caller's
     * own services on newer Android versions, which is enough for UploadService.
     */
    private fun isUploadServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val serviceInfos = manager.getRunningServices(Integer.MAX_VALUE)
        serviceInfos.forEach {
            if (UploadService::class.java.name == it.service.className) {
                return true
            }
        }
        return false
    }

    // 根据 AppBar 折叠进度调整标题栏透明度、头图高度，并切换悬浮排序栏
    private val appBarOffsetListener = AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
        if (areaRefresh.isRefreshing) return@OnOffsetChangedListener
        // Uses the absolute offset, so that a fully expanded bar gives 0.
        val offset = Math.abs(verticalOffset).toFloat()
        // The usable range stops 39dp short of the bar's total scroll range.
        val scrollRange = appbar.totalScrollRange - dp2px(this@AreaFeedActivity, 39f)
        // Pull-to-refresh stays off without permission; otherwise it works only when the bar is
        // fully expanded.
        if (areaFeedViewModel.getNoPermission().value == true) {
            areaRefresh.isEnabled = false
        } else {
            areaRefresh.isEnabled = offset == 0f
        }
        val range = scrollRange.toFloat()
        // rate is how far the header has collapsed, clamped to at most 1. For example, with a
        // range of 300 and an offset of 150, the rate is 0.5, the toolbar alpha is 127 and the
        // image height is 206dp minus 67dp, which is 139dp.
        var rate = offset / range
        if (rate < 0 && rate <= 0.7) {
            rate += 0.3f
        }
        if (rate > 1) {
            rate = 1f
        }
        toolbar.background.alpha = (255 * rate).toInt()
        // The header image shrinks from 206dp down to 72dp as the rate goes from 0 to 1.
        areaImage.layoutParams.height =
            (dp2px(this@AreaFeedActivity, 206f) - dp2px(this@AreaFeedActivity, 134f) * rate).toInt()
        Log.d("AreaFeedActivity", "rate $rate")
        // Crossing into or out of the collapsed state sets the mask to the fully collapsed 72dp
        // height; between the two, it follows the rate like the image does.
        if (!isCollapsed && range <= offset) {
            isCollapsed = true
            shadowMaskAll.layoutParams.height =
                dp2px(this@AreaFeedActivity, 206f) - dp2px(this@AreaFeedActivity, 134f)
        } else if (isCollapsed && range > offset) {
            isCollapsed = false
            shadowMaskAll.layoutParams.height =
                dp2px(this@AreaFeedActivity, 206f) - dp2px(this@AreaFeedActivity, 134f)
        } else if (range > offset) {
            shadowMaskAll.layoutParams.height =
                (dp2px(this@AreaFeedActivity, 206f) - dp2px(this@AreaFeedActivity, 134f) * rate).toInt()
        }

        // Once the label row has scrolled 8dp past the top, the floating bar appears with the
        // theme gradient, copies desView's tab and selection, and records the current page as
        // expanded. All of this needs a theme colour.
        if (floatDesView.visibility != View.VISIBLE &&
            labelLayout.top + dp2px(this@AreaFeedActivity, 8f) <= offset
        ) {
            coterieDetail?.space?.theme_color?.let { themeColor ->
                expandedPositions.add(feedsViewPager.currentItem)
                floatDesView.visibility = View.VISIBLE
                floatDesView.background = createGradientDrawable(themeColor.covert())
                floatDesView.bindViewPager(feedsViewPager, this@AreaFeedActivity)
                floatDesView.restoreState(desView.tabPos, desView.selectedPos)
            }
            return@OnOffsetChangedListener
        }

        // Scrolling back hides the floating bar, hands its state back to desView, clears the
        // expanded pages, and scrolls every other page to the top.
        if (floatDesView.visibility == View.VISIBLE &&
            labelLayout.top + dp2px(this@AreaFeedActivity, 8f) > offset
        ) {
            floatDesView.visibility = View.GONE
            desView.bindViewPager(feedsViewPager, this@AreaFeedActivity)
            desView.restoreState(floatDesView.tabPos, floatDesView.selectedPos)
            expandedPositions.clear()
            val adapter = feedsViewPager.adapter
            if (adapter is TopicsPagerAdapter) {
                val current = adapter.currentFragment()
                if (current is TopicsFragment) {
                    supportFragmentManager.fragments.forEach { fragment ->
                        if (fragment is TopicsFragment && fragment != current) {
                            fragment.scrollToTop()
                        }
                    }
                }
            }
        }
    }

    /**
     * Page indices whose header has been collapsed. It is shared with FeedBehaviour and cleared
     * when the floating bar hides.
     */
    private val expandedPositions = HashSet<Int>()

    /**
     * Every close, including the back button and a null detail, plays the matching exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }


    companion object {
        /**
         * Puts both extras that onCreate requires and plays the enter animation.
         */
        fun start(activity: Activity, identifier: String, partition: Partition) {
            val intent = Intent(activity, AreaFeedActivity::class.java)
            intent.putExtra(KeyConstants.IDENTIFIER, identifier)
            intent.putExtra(KeyConstants.PARTITION, partition)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Returns false to the base class hook; onCreate instead pads the toolbar and offsets the
     * refresh layout under the status bar.
     */
    override fun isStatusBarColored(): Boolean = false
}

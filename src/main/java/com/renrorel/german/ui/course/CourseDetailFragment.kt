/*
 * Shows a course's detail page as one scrolling list with three section tabs (intro, catalog,
 * appraisals), a collapsing header, and a buy or join bar for users who have not bought the
 * course. onViewCreated wires the views and adapter holders, then loadCourseDetail asks
 * CourseDetailViewModel for data. The detailInfoLiveData observer hands that data to loadBody,
 * which rebuilds the whole list and stores each section's starting adapter position in its tab's
 * tag. Tab clicks scroll to that stored position while scrollLocked mutes the scroll listener,
 * which otherwise highlights the tab of the section under the first visible item. Rating pages,
 * joins, deletions, activity results and audio events all write back into the same adapter or
 * start a full reload.
 */
package com.renrorel.german.ui.course

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.withAlpha as addAlpha
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.registerDetail
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.detailAudio
import com.renrorel.german.extension.detailAudioSpeed
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.removeDatas as removeItems
import com.renrorel.german.extension.isVisibility as show
import com.renrorel.german.im.presentation.model.CourseMessage
import com.renrorel.german.model.Division
import com.renrorel.german.share.ShareDialog
import com.renrorel.german.share.ShareViewModel
import com.renrorel.german.share.courseUIData as configShareChannels
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.ui.course.model.MemberRatingResponse
import com.renrorel.german.ui.course.model.isAudition
import com.renrorel.german.ui.course.viewModel.CourseDetailInfo
import com.renrorel.german.ui.course.viewModel.CourseDetailViewModel
import com.renrorel.german.ui.course.viewModel.JoinCourseViewModel
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.punch.ShareProvider
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.widget.TabInfo
import com.renrorel.german.widget.TabView
import com.renrorel.german.widget.TabViewLayout
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.card.CoterieSettingTitleData
import com.renrorel.german.widget.card.CoterieSettingTitleHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.share.ShareToXActivity
import com.renrorel.utils.ToastHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.bumptech.glide.load.resource.bitmap.CenterCrop

/**
 * Also serves as its own AppBarLayout offset listener, registered in setupToolbar, and as a
 * ShareProvider whose createShare and setShareListener drive the share flow started from the
 * toolbar icon.
 */
class CourseDetailFragment : AppBaseFragment(), AppBarLayout.OnOffsetChangedListener, ShareProvider {

    /**
     * Navigation arguments; identifier and courseId key every request, cache lookup and holder
     * registration below.
     */
    private val args: CourseDetailFragmentArgs by navArgs()
    /**
     * Single adapter holding every row of the page; loadBody clears and refills it, so adapter
     * positions change on every detail load.
     */
    private val adapter = MoreAdapter()

    /**
     * Both view models are scoped to this fragment through ViewModelProvider(this) and are created
     * on first access.
     */
    private val courseDetailViewModel by lazy { ViewModelProvider(this).get(CourseDetailViewModel::class.java) }

    private val joinCourseViewModel by lazy { ViewModelProvider(this).get(JoinCourseViewModel::class.java) }

    /**
     * True while a scroll was started by code (a tab click or a new rating page); onScrolled then
     * skips tab syncing, and onScrollStateChanged clears it once scrolling goes idle.
     */
    var scrollLocked = false
    /**
     * Set when request code 88 returns OK; the next loadBody for a bought course jumps to the
     * appraisal tab instead of the catalog, then clears it.
     */
    var needsReload = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_course_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().applyStatusBarHeight(view.findViewById(R.id.statusBar2))

        // The tag holds the section's adapter position written by loadBody. Collapsing the app bar
        // and locking the scroll lets the list jump there with offset 0 without the scroll
        // listener picking another tab midway.
        view.findViewById<TabViewLayout>(ViewIds.tabViewLayout)
            .setOnTabSelectListener { v: View ->
                val index = v.tag as? Int
                // When the tag is not an Int, no scroll happens and only the highlight moves to
                // the clicked tab.
                if (index != null) {
                    view.findViewById<AppBarLayout>(ViewIds.appBarLayout).setExpanded(false)
                    scrollLocked = true
                    view.findViewById<TopicDetailRecyclerView>(ViewIds.recyclerView).apply {
                        (layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(index, 0)
                    }
                }

                // 先取消所有的 tab 选中状态
                selectTab(-1)
                (v as? TabView)?.updateSelected(true)
            }

        // Initial tab labels; the catalog and appraisal tabs get their subtitles later in
        // loadBody.
        view.findViewById<TabView>(ViewIds.tabIntro)
            .bind(0, TabInfo(string(R.string.course_intro)), true, true)
        view.findViewById<TabView>(ViewIds.tabCatalog)
            .bind(1, TabInfo(string(R.string.course_catalog)), true)
        view.findViewById<TabView>(ViewIds.tabAppraise)
            .bind(2, TabInfo(string(R.string.course_appraise)), true)

        // If the coterie is cached with a theme colour, the buy button gets a 20dp-radius gradient
        // in that colour and the audition text uses it too; otherwise the layout defaults stay.
        SingleCoterieCache.instance.getCoterie(args.identifier)?.apply {
            space?.theme_color?.apply {
                view.findViewById<LinearLayout>(R.id.llBuy).background = requireActivity().createGradientDrawable(
                    dp2pxFloat(20f),
                    color()
                )

                view.findViewById<AppCompatTextView>(ViewIds.tvAudition).setTextColor(color())
            }
        }

        // Reads the latest loaded detail, so a tap before the first load does nothing. chargeMode
        // 0 joins the free course directly, and a successful join reloads the page through
        // joinSuccessLiveData; any other mode opens the purchase flow.
        view.findViewById<LinearLayout>(ViewIds.llBuy).setOnClickListener {
            courseDetailViewModel.detailInfoLiveData.value?.apply {
                if (courseDetailResponse.chargeMode == 0) {
                    joinCourseViewModel.joinFreeCourse(args.identifier, args.courseId)
                } else {
                    AppNavigator.buyCourse(
                        requireActivity() as AppBaseActivity,
                        args.identifier,
                        courseDetailResponse = courseDetailResponse
                    )
                }
            }
        }

        // The audition link clicks the catalog tab, reusing its scroll-to-section logic.
        view.findViewById<AppCompatTextView>(ViewIds.tvAudition).setOnClickListener {
            view.findViewById<TabView>(ViewIds.tabCatalog).performClick()
        }

        // Pull to refresh reloads the entire detail, not only the ratings.
        view.findViewById<SwipeRefreshLayout>(ViewIds.refresh).apply {
            setProgressViewEndTarget(false, 400)
            setOnRefreshListener { loadCourseDetail() }
        }

        view.findViewById<TopicDetailRecyclerView>(ViewIds.recyclerView).apply {
            (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Ignores scroll events while a code-driven scroll is running, so the tab just
                    // chosen stays highlighted.
                    if (scrollLocked) {
                        return
                    }

                    (recyclerView.layoutManager as LinearLayoutManager).apply {
                        // Checks the sections from last to first and highlights the first one
                        // whose start position is at or above the first visible item. Example:
                        // catalog tag 9, appraisal tag 20 and first visible item 12 give 12 < 20
                        // and 12 >= 9, so tab 1 is selected.
                        val position = findFirstVisibleItemPosition()
                        var tag = view.findViewById<TabView>(ViewIds.tabAppraise).tag as Int?
                        if (tag != null) {
                            // 判断滑到评价了没？
                            if (position >= tag) {
                                selectTab(2)
                                return
                            }
                        }

                        tag = view.findViewById<TabView>(ViewIds.tabCatalog).tag as Int?
                        if (tag != null) {
                            // 判断滑到目录了没？
                            if (position >= tag) {
                                selectTab(1)
                                return
                            }
                        }

                        tag = view.findViewById<TabView>(ViewIds.tabIntro).tag as Int?
                        if (tag != null) {
                            // 判断滑到介绍了没？
                            if (position >= tag) {
                                selectTab(0)
                                return
                            }
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    // Unlocks tab syncing only once the list stops moving, which covers both the
                    // jump from a tab click and any fling after it.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        scrollLocked = false
                    }
                }
            })
            addOnScrollListener(loadMoreListener)
        }

        setupToolbar()
        adapter.userSoleRegister()
        // Each row type that loadBody inserts (titles, empty comment, member, lessons, score card,
        // appraisals) is registered here, with identifier passed as holder data; lessons also
        // receive courseId.
        adapter.registerDetail(mapOf("identifier" to args.identifier))
        adapter.register(CoterieSettingTitleHolder::class.java)
        adapter.register(CoterieDetailActivity.Companion.EmptyCommentHolder::class.java)
        adapter.register(MemberItemHolder::class.java, null, mapOf("identifier" to args.identifier))

        // 课程目录
        adapter.register(
            LessonItemHolder::class.java,
            null,
            mapOf(
                "identifier" to args.identifier,
                "courseId" to args.courseId
            )
        )

        // 评价
        adapter.register(
            ScoreItemHolder::class.java,
            joinClickListener,
            mapOf("identifier" to args.identifier)
        )
        // Appraisal rows get the delete listener and the score card gets joinClickListener.
        adapter.register(
            CourseAppraiseViewHolder::class.java,
            deleteClickListener,
            mapOf("identifier" to args.identifier)
        )

        view.findViewById<TopicDetailRecyclerView>(ViewIds.recyclerView).attachAdapter(adapter)

        // Observers are bound to the view lifecycle, so they stop with the view and are attached
        // again if the view is recreated.
        observeViewModels()
        loadCourseDetail()
    }

    private fun observeViewModels() {
        // A full detail result rebuilds the list and ends the loading state.
        courseDetailViewModel.detailInfoLiveData.observe(viewLifecycleOwner, Observer {
            loadBody(it)
            isLoadingPage = false
        })

        // A fresh rating list removes every MemberRatingResponse row and appends the new ones at
        // the end of the list. pageTag becomes the last id, or empty when there is none, and
        // meta.more decides whether further pages may load.
        courseDetailViewModel.scoreListLiveData.observe(viewLifecycleOwner, Observer {
            val oldData = adapter.list
            val union = oldData.filterIsInstance<MemberRatingResponse>()
            adapter.removeItems(union.toMutableList())
            adapter.loadData(it.data)

            pageTag = it.meta.lastId ?: ""
            pullEnabled = it.meta.more
            isLoadingPage = false
        })

        // A further page appends its ratings. Paging stays enabled only while pages come back
        // non-empty, and a non-empty page locks tab syncing until the list next goes idle.
        courseDetailViewModel.scoreListPageLiveData.observe(viewLifecycleOwner, Observer {
            pullEnabled = it.data.isNullOrEmpty().not()
            if (it.data.isNullOrEmpty().not()) {
                scrollLocked = true
            }

            adapter.loadData(it.data)

            pageTag = it.meta.lastId ?: ""
            isLoadingPage = false
        })

        // A true value, set after a free join or by request code 87 in onActivityResult, triggers
        // a full reload.
        joinCourseViewModel.joinSuccessLiveData.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                loadCourseDetail()
            }
        })
    }

    /**
     * Needs a live view because of view!!. It is called from onViewCreated, from pull to refresh,
     * after a successful join and on the request-code-88 result.
     */
    fun loadCourseDetail() {
        // The spinner is turned off in loadBody; isLoadingPage is cleared after each detail
        // or score result arrives.
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = true
        isLoadingPage = true
        courseDetailViewModel.loadCourseDetail(args.identifier, args.courseId)
    }

    /**
     * Highlights exactly the tab whose index matches; any other value, such as -1, clears all
     * three.
     */
    fun selectTab(index: Int) {
        view!!.findViewById<TabView>(ViewIds.tabIntro).updateSelected(index == 0)
        view!!.findViewById<TabView>(ViewIds.tabCatalog).updateSelected(index == 1)
        view!!.findViewById<TabView>(ViewIds.tabAppraise).updateSelected(index == 2)
    }

    /**
     * Rebuilds the page from one detail result. Paging state comes from the embedded first rating
     * page before any check, so it is set even when the course is refused below.
     */
    private fun loadBody(courseDetailInfo: CourseDetailInfo) {
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
        pageTag = courseDetailInfo.scoreList.meta.lastId ?: ""
        pullEnabled = courseDetailInfo.scoreList.meta.more

        showLoading(false)

        val detail = courseDetailInfo.courseDetailResponse
        // When the course is neither bought nor on sale, only a warning shows, and the header,
        // list and bottom bar keep whatever they already held.
        if (detail.isBuy.not() && detail.sellStatus != 1) {
            // 兜底，如果课程没有购买，课程不可售
            ToastHelper.showWarning(string(R.string.course_unavailable))
            return
        }

        // True when at least one lesson is an audition lesson; a null lesson list gives false.
        val isShowAudition =
            detail.lessons?.map { it.isAudition() }?.contains(true) == true
        view!!.findViewById<AppCompatImageView>(ViewIds.ivShare).show(
            detail.sellStatus == 1
            // 上架的课程才可以分享
        )

        GlideLoader.with(requireActivity())
            .load(detail.courseCoverUrl)
            .placeholder(R.drawable.feed_image_placeholder)
            .transform(*arrayOf(CenterCrop()))
            .into(view!!.findViewById<AppCompatImageView>(ViewIds.ivCourseImage))

        // Study count and, further down, the appraisal headcount are formatted into
        // string-resource templates.
        view!!.findViewById<AppCompatTextView>(ViewIds.tvStudyCount).text =
            String.format(string(R.string.course_study_people_count), detail.courseMember)

        view!!.findViewById<AppCompatTextView>(ViewIds.tvCourseIntro).text = detail.intro
        view!!.findViewById<AppCompatTextView>(ViewIds.tvCourseTitle).text = detail.courseTitle

        view!!.findViewById<TabView>(ViewIds.tabIntro)
            .setTabInfo(
                TabInfo(
                    string(R.string.course_intro)
                )
            )

        // The catalog tab's subtitle is the try-study icon resource, set only for courses that
        // have audition lessons and are not yet bought; otherwise it stays null.
        var subTitle: Int? = null
        if (isShowAudition && detail.isBuy.not()) {
            subTitle = R.drawable.icon_lesson_try_study
        }

        view!!.findViewById<TabView>(ViewIds.tabCatalog)
            .setTabInfo(
                TabInfo(
                    string(R.string.course_catalog),
                    subTitle
                )
            )

        val appraiseCount =
            String.format(string(R.string.appraise_count), courseDetailInfo.couseScoreResponse.headcount)

        view!!.findViewById<TabView>(ViewIds.tabAppraise)
            .setTabInfo(
                TabInfo(
                    string(R.string.course_appraise),
                    subTitle = appraiseCount
                )
            )

        // Everything below is rebuilt from scratch in a fixed order: intro, speaker, catalog,
        // ratings. The tab tags record adapter.list.size as each section starts, so inserting rows
        // earlier shifts the positions of the later sections.
        adapter.removeAllData()

        // 课程简介
        view!!.findViewById<TabView>(ViewIds.tabIntro).tag = 0

        // A 25dp top gap, then the bold 18sp section title.
        adapter.loadData(
            Division(
                0,
                dp2px(25f)
            )
        )
        adapter.loadData(
            CoterieSettingTitleData(
                string(R.string.course_detail),
                color(R.color.colorTitleTextLevel1),
                18f,
                dp2px(18f),
                Typeface.DEFAULT_BOLD
            )
        )

        // The rich intro content is drawn by the recycler view using the cached coterie's space;
        // without a cached space it is skipped.
        SingleCoterieCache.instance.getCoterie(args.identifier)?.space?.let { space ->
            view!!.findViewById<TopicDetailRecyclerView>(ViewIds.recyclerView).apply {
                showEditorContent(
                    space,
                    detail.courseDetail,
                    detail.courseDetailAttachments
                )
            }
        }

        adapter.loadData(
            Division(
                0,
                dp2px(25f)
            )
        )

        // With a member profile, the speaker section shows the title, a 12dp gap, the member card,
        // optional introduce content and a 25dp gap. Without a profile it appears only when
        // introduce text exists, and then has no member card; with neither it is omitted.
        val member = detail.member
        if (member != null) {
            // 讲师有 profile
            adapter.loadData(
                CoterieSettingTitleData(
                    string(R.string.course_speaker),
                    color(R.color.colorTitleTextLevel1),
                    18f,
                    dp2px(18f),
                    Typeface.DEFAULT_BOLD
                )
            )
            adapter.loadData(
                Division(
                    0,
                    dp2px(12f)
                )
            )
            adapter.loadData(
                member
            )
            detail.introduce?.let { introduce ->
                SingleCoterieCache.instance.getCoterie(args.identifier)?.space?.let { space ->
                    view!!.findViewById<TopicDetailRecyclerView>(ViewIds.recyclerView).apply {
                        showEditorContent(
                            space,
                            introduce,
                            detail.introduceAttachments
                        )
                    }
                }
            }
            adapter.loadData(
                Division(
                    0,
                    dp2px(25f)
                )
            )
        } else {
            detail.introduce?.let { introduce ->
                adapter.loadData(
                    CoterieSettingTitleData(
                        string(R.string.course_speaker),
                        color(R.color.colorTitleTextLevel1),
                        18f,
                        dp2px(18f),
                        Typeface.DEFAULT_BOLD
                    )
                )
                adapter.loadData(
                    Division(
                        0,
                        dp2px(12f)
                    )
                )
                SingleCoterieCache.instance.getCoterie(args.identifier)?.space?.let { space ->
                    view!!.findViewById<TopicDetailRecyclerView>(ViewIds.recyclerView).apply {
                        showEditorContent(
                            space,
                            introduce,
                            detail.introduceAttachments
                        )
                    }
                }
                adapter.loadData(
                    Division(
                        0,
                        dp2px(25f)
                    )
                )
            }
        }

        // 课程目录
        view!!.findViewById<TabView>(R.id.tabCatalog).tag = adapter.list.size
        // The catalog title sits at the position just stored in the catalog tab's tag. Example: if
        // the intro and speaker rows fill positions 0 to 8, the tag is 9 and clicking the tab
        // scrolls to the title at 9.
        adapter.loadData(
            CoterieSettingTitleData(
                string(R.string.course_catalog),
                color(R.color.colorTitleTextLevel1),
                18f,
                dp2px(18f),
                Typeface.DEFAULT_BOLD
            )
        )
        adapter.loadData(
            Division(
                0,
                dp2px(20f)
            )
        )

        // Each lesson is stamped with its index, the course's bought flag and, for the lesson
        // whose lessonId matches lastStudyed, the last-studied record, before all lessons are
        // appended at once.
        detail.lessons?.let { lessons ->
            lessons.forEach {
                // indexOf returns the index of the first equal element; for distinct lessons that
                // is the lesson's own position.
                it.position = lessons.indexOf(it)
                it.buy = detail.isBuy
                if (it.lessonId == detail.lastStudyed?.lessonId) {
                    it.nativeLastStudyed = detail.lastStudyed
                }
            }
            adapter.loadData(lessons)
        }

        adapter.loadData(
            Division(
                0,
                dp2px(2f)
            )
        )

        // 评价
        view!!.findViewById<TabView>(R.id.tabAppraise).tag = adapter.list.size
        // The score summary card is always added; below it come the ratings or, for an empty or
        // null list, one placeholder row.
        adapter.loadData(courseDetailInfo.couseScoreResponse)
        if (courseDetailInfo.scoreList.data.isNullOrEmpty()) {
            adapter.loadData(CoterieDetailActivity.Companion.EmptyComment(string(R.string.appraise_empty)))
        } else {
            adapter.loadData(courseDetailInfo.scoreList.data)
        }

        // 根据购买状态，切换 tab 并显示底部按钮
        if (detail.isBuy) {
            // For a bought course, after 200ms the catalog tab is clicked, or the appraisal tab
            // when needsReload is set, so the list scrolls to that section through the tab
            // listener.
            view!!.findViewById<TabView>(ViewIds.tabCatalog).postDelayed({
                if (needsReload) {
                    // 标记过时，切换到评价页并清除标记
                    view!!.findViewById<TabView>(ViewIds.tabAppraise).performClick()
                    needsReload = false
                } else {
                    view!!.findViewById<TabView>(ViewIds.tabCatalog).performClick()
                }
            }, 200)
            view!!.findViewById<LinearLayout>(ViewIds.rlNotBuy).show(false)
        } else {
            // For a course that is not bought, the buy bar shows, with the audition link only when
            // audition lessons exist.
            view!!.findViewById<LinearLayout>(ViewIds.rlNotBuy).show(true)
            view!!.findViewById<AppCompatTextView>(ViewIds.tvAudition).show(isShowAudition)
            if (detail.chargeMode == 0) {
                // 如果是免费课程，不显示原价，直接显示免费
                view!!.findViewById<AppCompatTextView>(ViewIds.tvOriPrice).show(false)
                view!!.findViewById<AppCompatTextView>(ViewIds.tvActPrice).text =
                    string(R.string.buy_course_with_price_free)
            } else {
                // For a paid course, the actual price comes from priceRmb and the struck-through
                // original from priceFake; the original is hidden when both are equal.
                view!!.findViewById<AppCompatTextView>(ViewIds.tvOriPrice).show(true)
                view!!.findViewById<AppCompatTextView>(ViewIds.tvActPrice).text =
                    String.format(string(R.string.buy_course_with_price), detail.priceRmb)
                view!!.findViewById<AppCompatTextView>(ViewIds.tvOriPrice).apply {
                    text = String.format(string(R.string.course_origin_price), detail.priceFake)
                    paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                    if (detail.priceFake == detail.priceRmb) {
                        show(false)
                    }
                }
            }

            // Highlights the intro tab after 200ms without scrolling; the coroutine runs in the
            // view lifecycle scope, so it is cancelled if the view is destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(200)
                view!!.findViewById<TabView>(ViewIds.tabIntro).updateSelected(true)
            }
        }
    }

    /**
     * Requests the rating page after pageTag, the lastId of the previous result; isLoadingPage
     * stays true until one of the observers above clears it.
     */
    override fun onRefresh2() {
        isLoadingPage = true
        courseDetailViewModel.loadScoreList(args.identifier, args.courseId, pageTag)
    }

    /**
     * The mid title starts fully transparent, and onOffsetChanged fades it in as the header
     * collapses.
     */
    private fun setupToolbar() {
        view!!.findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener {
            requireActivity().onBackPressed()
        }

        view!!.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).apply {
            text = string(R.string.course_detail)
        }.alpha = 0f

        view!!.findViewById<AppBarLayout>(ViewIds.appBarLayout).addOnOffsetChangedListener(this)

        view!!.findViewById<AppCompatImageView>(ViewIds.ivShare).setOnClickListener {
            shareCourse()
        }
    }

    /**
     * Maps collapse progress to toolbar styling, with alphag as the fraction collapsed. An offset
     * of -150 over a 300 range gives 0.5, a background alpha of 127 and light icons. Past 0.8 the
     * icons switch to dark, for example at -270, which gives 0.9. The mid title alpha follows the
     * same fraction.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, offset: Int) {
        view?.findViewById<Toolbar>(ViewIds.toolbar)?.let { toolbar ->
            if (appBarLayout == null) {
                return
            }
            val alphag = Math.abs(offset).toFloat() /
                    appBarLayout.totalScrollRange.toFloat()

            toolbar.setBackgroundColor(
                addAlpha(color(R.color.colorToolBarBg), 
                    (alphag * 255).toInt()
                )
            )

            if (alphag > .8) {
                view!!.findViewById<AppCompatImageView>(ViewIds.ivBack)
                    .setImageResource(R.drawable.svg_back_dark)
                view!!.findViewById<AppCompatImageView>(ViewIds.ivShare)
                    .setImageResource(R.drawable.svg_live_share_dark)
            } else {
                view!!.findViewById<AppCompatImageView>(ViewIds.ivBack)
                    .setImageResource(R.drawable.svg_back_light)
                view!!.findViewById<AppCompatImageView>(ViewIds.ivShare)
                    .setImageResource(R.drawable.svg_live_share)
            }

            view!!.findViewById<EmojiAppCompatTextView>(ViewIds.midTitle).alpha = alphag

            // Pull to refresh is enabled only when the header is fully expanded, at offset 0.
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.refresh).isEnabled =
                offset == 0
        }
    }

    // 评分卡片点击事件
    private val joinClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // Tapping the score card opens the course comments screen for this identifier and
            // course.
            AppNavigator.openCourseComments(
                requireActivity() as AppBaseActivity,
                args.identifier, args.courseId
            )
        }
    }

    // 删除评价事件
    inner class AppraiseDeleteListener : MoreClickListener() {
        /**
         * Asks for confirmation first. On confirm, the rating carried in the clicked view's tag is
         * deleted, and it is removed from the adapter only inside deleteRating's callback.
         */
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)

            val dialog = AskDialog.newInstance()
            dialog.title = string(R.string.confirm_delete)
            dialog.message = string(R.string.course_delete_appraise_confirm)

            dialog.cancelClick(string(R.string.cancel)) {
                dialog.dismiss()
            }

            dialog.sureClick(string(R.string.delete)) {
                val response = view.tag as MemberRatingResponse
                courseDetailViewModel.deleteRating(response.memberRatingsId) {
                    adapter.removeData(response)
                }
            }

            dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * Initialized at construction, so it exists before onViewCreated registers it with the
     * appraisal holder.
     */
    private val deleteClickListener = AppraiseDeleteListener()

    /**
     * Only OK results act. Code 87 posts true to joinSuccessLiveData, whose observer reloads the
     * page; code 88 sets needsReload so that the reload lands on the appraisal tab.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                87 -> {
                    joinCourseViewModel.joinSuccessLiveData.value = true
                }
                88 -> {
                    needsReload = true

                    // 支付完成，需要刷新课程状态
                    loadCourseDetail()
                }
            }
        }
    }

    override fun getRegisterType() = Register.CD

    /**
     * Builds the share dialog with an empty channel array. Its callback opens ShareToXActivity
     * with a course message, using empty strings when the share info has no title or image URL.
     */
    override fun createShare(shareInfo: ShareInfo): ShareDialog =
        ShareDialog(requireActivity() as AppBaseActivity, shareInfo).configShareChannels(arrayOf<String>()) {
            val shareXActivity = context as AppCompatActivity
            ShareToXActivity.launcher.launch(
                shareXActivity,
                true,
                shareCourse = CourseMessage(
                    args.identifier,
                    title = shareInfo.title.orEmpty(),
                    cover = shareInfo.imageUrl.orEmpty(),
                    courseId = args.courseId
                )
            )
        }

    /** Loads the course's share info, then shows the share dialog (createShare). */
    private fun shareCourse() = bindShareListener()

    /**
     * Requests share info for this identifier and courseId as a course share, passing result
     * through as the callback.
     */
    override fun setShareListener(result: (shareInfo: ShareInfo) -> Unit) {

        val shareViewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
        shareViewModel.fetchShareInfo(
            arrayOf(args.identifier, args.courseId), ShareViewModel.Companion.SHARETYPE.SHARE_COURSE,
            result
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs on the main thread and forwards playback state to the adapter's audio rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioState2Event(event: AudioStateEvent) {
        Log.d("MyEventBus", javaClass.name + " AudioState2Event " + event)
        adapter.detailAudio(event)
    }

    /**
     * Runs on the main thread and forwards playback speed changes to the adapter's audio rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun audioSpeedEvent(event: AudioSpeedEvent) {
        Log.d("MyEventBus", javaClass.name + " AudioSpeedEvent " + event)
        adapter.detailAudioSpeed(event)
    }
}

/*
 * Shows one member's punch calendar for a space activity as a single RecyclerView list made of an
 * info header, the month calendar, section titles and pages of punch notes (topics). start
 * launches it with the identifier, a serialized SpaceActivity, an optional user and an optional
 * day. handleIntent resolves the users and calls initInfo, which chains the calendar info request,
 * a permission check, initCanlendar, initSurPluInfo and finally punchNote for the notes. Calendar
 * holders and the sort popup trigger later reloads by posting DatePickedEvent on EventBus, and
 * datePickedEvent routes each by its operation code. Every reload reads shared mutable state left
 * by the previous step: targetUser, isSelf, sortType, calendarResponse and the CalendarManager
 * singleton's selected day.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import com.renrorel.german.MyApp
import com.renrorel.german.NoPermissionMsg
import com.renrorel.german.R
import com.renrorel.german.AppContext.mainHandler
import com.renrorel.german.sendNoPermission as showNoPermissionCoterieDialog
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.request.PunchCalendarInfoResponse
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.api.response.SubjectNoteResponse
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.FileCallback
import com.renrorel.german.extension.addSubjectNote
import com.renrorel.german.extension.color
import com.renrorel.german.extension.TimeFormatUtils.isSameDayAsNow
import com.renrorel.german.extension.svgDrawable as resDrawable
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.compressToSdcard as saveToSdcard
import com.renrorel.german.extension.topicMore as showTopicMore
import com.renrorel.german.extension.like as toLiked
import com.renrorel.german.extension.unLike as toUnLiked
import com.renrorel.german.extension.createDrawCacheBitmap as viewToBitmap
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Empty
import com.renrorel.german.model.EmptyText
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.SubjectMode
import com.renrorel.german.model.SubjectSort
import com.renrorel.german.model.Topic
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.ioToMainTransformer as applySchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.store.FileStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.BaseTopicActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.TopicAction as TopicOperationEvent
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicViewModel as TopicsViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchMessageEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicSelectEvent as PunchSucceedEvent
import com.renrorel.german.ui.home.coterie.punch.widget.CalendarManager
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.SubjectSortResolver
import com.renrorel.german.utils.logMessage as log
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.card.SubjectRank
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.card.EmptyTextViewHolder
import com.renrorel.german.widget.card.PunchCalendarInfoHolder
import com.renrorel.german.widget.card.PunchCalendarHolder
import com.renrorel.german.widget.card.SubjectRankHolder
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.renrorel.german.widget.dialog.ToTaDialog
import com.renrorel.german.widget.event.EventHub
import com.renrorel.german.widget.punch.CustomPopWindow
import com.renrorel.german.widget.punch.PunchSortAdapter
import com.werb.library.link.RegisterItem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_coterie_punch_calendar.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import com.werb.library.action.MoreClickListener

/**
 * Paging uses adapter, pageIndex, isLoadingPage, autoLoadMore and loadMoreListener, which this
 * class does not declare, so they come from BaseTopicActivity. provideRecyclerView hands that base
 * class the list to work with.
 */
class PunchCalendarActivity : BaseTopicActivity() {

    /**
     * Read once from the launching intent. It is empty when the extra is absent, which makes
     * handleIntent finish. Because it is lazy, a later onNewIntent does not change it.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.identifierKey) ?: ""
    }

    /**
     * Uses the cached coterie's theme_color, converted by the color() extension, and falls back to
     * the accent color. It is computed on first use, so later cache updates do not recolor the
     * section titles built from it.
     */
    private val color: Int by lazy {
        CoterieDetailCache.get(identifier)?.space?.theme_color?.let {
            it.color()
        } ?: MyApp.instance.color(R.color.colorAccent)
    }
    /**
     * Supplies the create_comment permission lookups used by getCommentCreatePermission.
     */
    private val permissionVM: PermissionsViewModel by lazy {
        ViewModelProviders.of(this,
            PermissionsViewModel.PermissionsViewModelFactory()).get(PermissionsViewModel::class.java)
    }
    /**
     * Source of every calendar, surplus, subject and note request on this screen.
     */
    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    /**
     * Used only to send like and unlike requests after the row has already been updated locally.
     */
    private val topicViewModel: TopicsViewModel by lazy {
        ViewModelProvider(viewModelStore, TopicsViewModel.TopicViewModelFactory()).get(TopicsViewModel::class.java)
    }

    /**
     * Assigned only when the sort popup opens; the popup's item listener dismisses it through this
     * field.
     */
    lateinit var pop: CustomPopWindow

    /**
     * The member whose calendar is shown; every calendar and note request asserts it is non-null.
     */
    private var targetUser: UserInfo? = null
    /**
     * The signed-in member, taken from the coterie cache's me or else from SessionStore.
     */
    private var currentUser: UserInfo? = null
    private var spaceActivity: SpaceActivity? = null
    /**
     * The latest calendar item; initSurPluInfo reuses it when a DatePickedEvent carries only a
     * day.
     */
    private var calendarResponse: PunchCalendarResponse? = null
    /**
     * Taken from the calendar info response, then used by the remark_and_highlight check and
     * copied onto each calendar response.
     */
    private var partitionId: String? = null
    /**
     * The first create_comment response is kept here, so later comment taps skip the request.
     */
    private var permissionResponse: GetPermissionByNameResponse? = null
    /**
     * Position chosen in the sort popup; SubjectSortResolver turns it into a SubjectSort when
     * notes load.
     */
    private var sortType = 0
    /**
     * Set when the user holds remark_and_highlight; punchNote then flags every loaded topic to
     * show the mark hint.
     */
    private var remarkAndHighlight = false

    /**
     * Latest result of the subject pipeline; shareTopic attaches it to spaceActivity.
     */
    private var subject: Subject? = null

    /**
     * Handles taps on the section title row built by addNoteSection, whose mode decides what a tap
     * does.
     */
    private val commentRankListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.comment_rank_layout -> {
                    val subjectRank = view.tag as? SubjectRank ?: return
                    // showpop is set only on the member's own calendar when there are notes.
                    // Picking an entry stores the sort and posts operation 1, which re-runs
                    // initSurPluInfo and reloads notes from page 1 with the new sort.
                    if (subjectRank.subjectMode == SubjectMode.showpop) {
                        pop = CustomPopWindow.showDefault(this@PunchCalendarActivity,
                            view,
                            R.array.punch_sort,
                            sortType,
                            intArrayOf(),
                            intArrayOf(),
                            false,
                            object : PunchSortAdapter.PunchSortListener {
                            override fun onItemClick(view: View, position: Int) {
                                sortType = position
                                EventBus.getDefault().post(DatePickedEvent(CalendarManager.getInstance().selectDay, 1))
                                pop.dismiss()
                            }
                        })
                    } else if (subjectRank.subjectMode == SubjectMode.onlytext
                            && subjectRank.sort == SubjectSort.get_all) {
                        // The onlytext/get_all title appears when viewing another member's chosen
                        // day. Operation 6 clears the selected day and reloads all of that
                        // member's notes.
                        EventBus.getDefault().post(DatePickedEvent("", 6))

                    }
                }
            }
        }
    }

    /**
     * Whether targetUser is the signed-in member. It decides the default day, the section titles
     * and whether userID may be dropped from note requests.
     */
    private var isSelf = true

    /**
     * Handles taps inside the info header row.
     */
    private val calendarInfoListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.calendarInfo -> {
                    PunchUserCalendarListActivity.start(this@PunchCalendarActivity,
                        identifier, spaceActivity)
                }
                R.id.calendarInfoAvatar -> {
                    if (CoterieDetailCache.get(identifier)?.space?.blocked == true) {
                        showToast(resString(R.string.try_after_unblocked))
                        return
                    }
                    ProfileActivity.launch(this@PunchCalendarActivity, identifier, targetUser)
                }
                R.id.calendarInfoBack -> {
                    // Switches back to the signed-in member; with isSelf true, initInfo(null)
                    // falls back to today's date.
                    targetUser = currentUser
                    isSelf = true
                    initInfo(null)
                }
            }
        }
    }

    /**
     * Handles taps inside each topic card. Except for moreTopic, each action first refuses with a
     * toast while the cached space is blocked.
     */
    private val feedListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.avatar -> {
                    if (CoterieDetailCache.get(identifier)?.space?.blocked == true) {
                        showToast(resString(R.string.try_after_unblocked))
                        return
                    }
                    val userInfo = view.getTag(R.id.tag_profile_user_icon) as UserInfo

                    ProfileActivity.launch(this@PunchCalendarActivity, identifier, userInfo)
                }
                R.id.likeImageLayout -> {
                    if (CoterieDetailCache.get(identifier)?.space?.blocked == true) {
                        showToast(resString(R.string.try_after_unblocked))
                        return
                    }
                    val topic = view.tag as Topic

                    // The row is updated right away by passing the like/unLike result as the
                    // change payload, and the request follows. Nothing happens when the cache has
                    // no me.
                    CoterieDetailCache.get(identifier)?.me?.let { me ->
                        topic.let {
                            if (it.liked) {
                                adapter.notifyItemChanged(position, it.toUnLiked(me))
                                unlikeTopicFor(it)
                            } else {
                                adapter.notifyItemChanged(position, it.toLiked(me))
                                likeTopicFor(it)
                            }
                        }
                    }
                }
                R.id.moreTopic -> {
                    val topic = view.tag as Topic
                    this@PunchCalendarActivity.showTopicMore(topic,
                        CoterieDetailCache.get(identifier)?.space)
                }
                R.id.commentActionLayout -> {
                    if (CoterieDetailCache.get(identifier)?.space?.blocked == true) {
                        showToast(resString(R.string.try_after_unblocked))
                        return
                    }
                    // The first tap fetches the permission. Later taps reuse the stored response
                    // whatever the topic's partition.
                    val tag = view.tag
                    val topic = tag as? Topic
                    permissionResponse?.let {
                        checkCommentPermissionFor(it, topic)
                        return
                    } ?: getCommentCreatePermission(topic)
                }
                R.id.tipActionLayout -> {
                    if (CoterieDetailCache.get(identifier)?.space?.blocked == true) {
                        showToast(resString(R.string.try_after_unblocked))
                        return
                    }
                    val topic = view.tag as? Topic ?: return
                    // Opens the tip dialog for this topic.
                    val dialog = ToTaDialog.newInstance()
                    dialog.identifier = identifier
                    dialog.topic = topic
                    dialog.show(supportFragmentManager, "dialog")
                }
            }
        }

    }

    /**
     * Captured when the subscription in subscribe() runs the create block on an io thread. Until
     * then it is null, and setSubjectEmitterOf silently drops keys.
     */
    private var subjectEmmit: ObservableEmitter<String>? = null

    /**
     * Each value is a day string from initSurPluInfo, and subscribe() turns it into a subject
     * request.
     */
    private val subjectObservable: Observable<String> = Observable.create {
        subjectEmmit = it
    }

    /**
     * Stays true until the first notes page is laid out, so the list scrolls to the top only once
     * per activity instance.
     */
    private var needScrollTop = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the synthetic toolbar and recyclerView references are
        // touched by initToolbar and the adapter.
        setContentView(R.layout.activity_coterie_punch_calendar)

        initToolbar()

        // Registers one holder per item type: info response, calendar response, empty text,
        // section title and topic card. Holders that need the space receive the identifier as an
        // extra. Registration must come before handleIntent starts loading data.
        val adapter = this.adapter
        adapter.userSoleRegister()
        adapter.register(RegisterItem(R.layout.layout_coterie_punch_calendar_info,
            PunchCalendarInfoHolder::class.java, calendarInfoListener, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_punch_calendar,
            PunchCalendarHolder::class.java, null, mapOf("identifier" to this.identifier)))
        adapter.register(RegisterItem(R.layout.layout_item_empty_text, EmptyTextViewHolder::class.java))
        adapter.register(RegisterItem(R.layout.layout_view_daily_comment_rank,
            SubjectRankHolder::class.java, commentRankListener))
        adapter.register(RegisterItem(R.layout.layout_view_coterie_feed, CoterieFeedViewHolder::class.java,
            feedListener, mapOf("identifier" to this.identifier)))

        recyclerView.let { adapter.attachTo(it) }

        handleIntent(intent)

        subscribe()
    }

    /**
     * Wires video-parse results to playback and starts the subject pipeline fed by subjectEmmit.
     */
    private fun subscribe() {
        val parseViewModel: ParseVideoViewModel by lazy {
            ViewModelProvider(this).get(ParseVideoViewModel::class.java)
        }
        // Both observers reset the LiveData to null after handling, and null values return early.
        // Without this, a stored value would show the toast or open the video again when observed
        // anew.
        parseViewModel.parseError.observe(this, Observer {
            it ?: return@Observer
            toast(resString(R.string.video_play_failed))
            parseViewModel.parseError.value = null
        })
        parseViewModel.parseResult.observe(this, Observer {
            it ?: return@Observer
            val url = it.first
            val result = it.second
            val video = AttachmentVideo().apply {
                headers = result.headers
                this.url = result.videoUrl
                cover_url = result.cover
            }

            VideoFullActivity.launch(this, url, result.videoUrl, VideoFullActivity.htmlVideoType, video)
            parseViewModel.parseResult.value = null
        })

        // Keys are emitted on io, subjects are fetched per key with flatMap, and results are
        // handled on the main thread. The subscription is disposed with the activity lifecycle.
        subjectObservable.subscribeOn(Schedulers.io())
            .flatMap { fetchSubject(it) }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                log("subscribe subject ${it}")
                // The completion mapper in fetchSubject emits 2 after a successful subject too, so
                // 2 is ignored to keep that subject. A 1 from a failed request is not a Subject,
                // so the cast clears subject.
                if (it is Int && it == 2) {
                    return@subscribe
                }
                subject = it as? Subject
            }, {
                // An error ends this stream, and later keys from setSubjectEmitterOf are no longer
                // delivered.
                subject = null
            }).bindToActivityLifecycle(this)
    }

    // Emits the subject, 1 on error, or 2 when the request completes without a subject
    private fun fetchSubject(groupId: String): Observable<Any> {
        // Needs spaceActivity, which handleIntent guarantees before any day is emitted. The
        // three-function flatMap maps onNext, onError and onComplete of the request to values, so
        // failures reach the subscriber as 1 rather than as an error.
        return punchViewModel.getSubject(identifier, spaceActivity!!.id, groupId)
            .compose(applyNetSchedulers(silent = true, showLoading = false))
            .flatMap(Function<Subject, Observable<Any>> { sub ->
                Observable.create<Any> { it.onNext(sub) }
            }, Function<Throwable, Observable<Any>> {
                Observable.create<Any> { it.onNext(1) }
            }, Callable<Observable<Any>> {
                Observable.create<Any> { it.onNext(2) }
            })
    }
    /**
     * Only spaceActivity, the users and the day are re-read from the new intent; identifier keeps
     * its first value.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            handleIntent(intent)
        }
    }

    /**
     * Example: an intent carrying another member's userInfo gives isSelf false. Without userInfo,
     * the target becomes the current user and isSelf keeps its present value, which is true by
     * default.
     */
    private fun handleIntent(intent: Intent) {
        spaceActivity = intent.getSerializableExtra("spaceActivity") as? SpaceActivity
        if (identifier.isNotEmpty() && spaceActivity != null) {
            currentUser = CoterieDetailCache.get(identifier)?.me
            if (currentUser == null) {
                currentUser = SessionStore.user
            }

            targetUser = intent.getSerializableExtra("userInfo") as? UserInfo
            val user = targetUser
            if (user == null) {
                targetUser = currentUser
            } else {
                // Assumes currentUser is known whenever a target user is passed in.
                isSelf = user.id == currentUser!!.id
            }

            if (targetUser == null) {
                // Leaves without loading when no user can be resolved; the return stops initInfo
                // from running.
                finish()
                showToast(resString(R.string.user_not_exist))
                return
            }

            val time = intent.getStringExtra("time")
            initInfo(time)
        } else {
            // A missing identifier or SpaceActivity closes the screen at once.
            finish()
        }
    }

    override fun onRestart() {
        super.onRestart()

        // On return to this screen, writes the cached coterie detail back through
        // FeedCoterieCacheWriter, keyed by its space identifier or by an empty string when that is
        // missing.
        CoterieDetailCache.get(identifier)?.let {
            FeedCoterieCacheWriter.saveCoterieDetail(it.space?.identifier.orEmpty(), it)
        }
    }

    /**
     * Rebuilds the whole list for targetUser. Example: for another member with no selectTime, time
     * stays null, so the calendar loads the current month with no day selected, and the title
     * later shows their nickname.
     */
    private fun initInfo(selectTime: String?) {
        // Clears the remembered day so the new calendar does not restore a day picked for a
        // previous user.
        CalendarManager.getInstance().selectedDay = null
        adapter.removeAllData()
        punchViewModel.getCalendarInfo(identifier, spaceActivity!!.id, targetUser!!.id, { response ->
            response.userInfo = targetUser!!
            response.isMyCalendarPage = isSelf

            // Adds the header only when the list has none, so exactly one info item exists.
            val dataList = adapter.list.filterIsInstance<PunchCalendarInfoResponse>()
            if (dataList.isEmpty()) {
                adapter.loadData(response)
            }

            var time: String? = null

            // A non-empty requested day wins; otherwise only the member's own calendar defaults to
            // today.
            if (selectTime != null && selectTime.isNotEmpty()) {
                time = selectTime
            } else if (isSelf) {
                time = ImageUrlUtils.currentDate()
            }
            partitionId = response.partitionId
            // Guests skip the permission check and keep remarkAndHighlight false. For others, both
            // success and failure of the check go on to initCanlendar, so a failed check still
            // shows the calendar.
            if (SessionStore.isGuest()) {
                initCanlendar(time, true)
            } else {
                CoterieReq.checkPermission(identifier, partitionId,
                    Permissions.remark_and_highlight.name)
                    .compose(applySchedulers())
                    .compose(identifier.applyNetSchedulers())
                    .subscribe({
                        remarkAndHighlight = it.hasAuthorized(Permissions.remark_and_highlight.name)
                        initCanlendar(time, true)
                    }, {
                        initCanlendar(time, true)
                    }).bindToActivityLifecycle(this)
            }
            // Adds the empty-topic placeholder only when the adapter has no item at this point.
            if (adapter.itemCount == 0) {
                adapter.loadData(Empty(icon = R.drawable.icon_empty_topic, text = resString(R.string.empty_topic)))
            }
        }, { throwable ->
            if (throwable.response.error.code == "no_permission") {
                throwable.response.error.message_detail?.let { detail ->
                    mainHandler().postDelayed({
                        showNoPermissionCoterieDialog(NoPermissionMsg(detail))
                    }, 200L)
                } ?: EventBus.getDefault().post(PunchMessageEvent(throwable.response.error.message))
                finish()
            }
        })
    }

    /**
     * Fetches the month containing the given day and prepares the calendar item. getNote decides
     * whether notes reload, and getSurPlu, which every call here leaves true, routes through
     * initSurPluInfo.
     */
    private fun initCanlendar(canlendarTime: String?, getNote: Boolean, getSurPlu: Boolean = true) {
        // The request falls back to today, but dontSelectDay below still uses the raw argument, so
        // a null day shows the month with no selection.
        val time = if (canlendarTime.isNullOrEmpty()) ImageUrlUtils.currentDate() else canlendarTime
        punchViewModel.getCalendar(identifier, time,
            spaceActivity!!.id, targetUser!!.id, { it ->
                it.myDakaDays = mutableListOf<String>().also { list ->
                    for (i in 0 until it.calendarDays.size) {
                        list.add(it.calendarDays[i].dakaTime)
                    }
                }
                it.spaceActivity = spaceActivity
                it.coterie = CoterieDetailCache.get(identifier)?.space
                it.isMyCalendarPage = isSelf

                // Expects three dash-separated numeric parts (year, month, day); any other shape
                // throws here.
                time.split("-").let { times ->
                    it.year = times[0].toInt()
                    it.month = times[1].toInt()
                    it.day = times[2].toInt()
                }

                it.dontSelectDay = canlendarTime.isNullOrEmpty()
                it.partitionId = partitionId

                val selectedDay = CalendarManager.getInstance().selectedDay

                // This branch runs for operation 2, a reload without notes. The day becomes the
                // remembered selection only when it lies in the same year and month, else 0.
                // Example: day 12 was selected in month 5 and the user pages to month 6, so day is
                // 0.
                if (!getNote) {
                    it.day = if (selectedDay != null && it.year == selectedDay.year && it.month == selectedDay.month) {
                        selectedDay.day
                    } else {
                        0
                    }
                }
                calendarResponse = it

                if (getSurPlu) {
                    initSurPluInfo(canlendarTime, calendarResponse!!, getNote)
                } else {
                    setCalendarResponseOf2(calendarResponse!!)
                    if (getNote) {
                        punchNote(canlendarTime, 1)
                    }
                }
            })
    }
    /**
     * Keeps a single calendar item. An existing one is replaced in place and rebound with a
     * payload, otherwise the item is appended.
     */
    private fun setCalendarResponseOf2(calendarResponse: PunchCalendarResponse) {
        val dataList = adapter.list.filterIsInstance<PunchCalendarResponse>()
        val existData = dataList.firstOrNull()
        if (existData != null) {
            val indexOfCache = adapter.list.indexOf(existData)
            adapter.list[indexOfCache] = calendarResponse
            adapter.notifyItemChanged(indexOfCache, true)
        } else {
            adapter.loadData(calendarResponse)
        }
    }

    /**
     * Fills the calendar item's surplus fields, then shows it and optionally loads notes page 1.
     */
    private fun initSurPluInfo(canlendarTime: String?,
                               calendarResponse: PunchCalendarResponse? = null, getNote: Boolean) {
        val punchCalendarResponse = calendarResponse ?: this.calendarResponse ?: return
        // Called without an item from operation 1: the stored calendarResponse is reused, and its
        // date is re-parsed from canlendarTime, which must then be non-null.
        if (calendarResponse == null) {
            canlendarTime!!.split("-").let { times ->
                punchCalendarResponse.year = times[0].toInt()
                punchCalendarResponse.month = times[1].toInt()
                punchCalendarResponse.day = times[2].toInt()
            }
        }

        val time = if (canlendarTime.isNullOrEmpty()) ImageUrlUtils.currentDate() else canlendarTime
        // Also pushes the day into the subject pipeline, so the subject loads alongside the
        // surplus request.
        setSubjectEmitterOf(time)
        // The calendar is only placed in the list once surplus info arrives, and notes load after
        // that. A failed surplus request therefore leaves both unchanged.
        punchViewModel.getSurplusInfo(identifier, spaceActivity!!.id, time, { it ->
            punchCalendarResponse.surplusCount = it.surplusCount
            punchCalendarResponse.surplusType = it.surplusType
            punchCalendarResponse.surplusDescription = it.surplusDescription
            setCalendarResponseOf2(punchCalendarResponse)
            if (getNote) {
                punchNote(canlendarTime, 1)
            }
        })
    }

    /**
     * Loads one page of notes for the day, or for no day, using the current sort. The first two
     * branches only sync the calendar's selection display.
     */
    private fun punchNote(time: String? = "", page: Int, getHuati: Boolean = false) {
        // Operation 6 path: no day plus getHuati clears the remembered day and marks the calendar
        // as having no selection.
        if (time.isNullOrEmpty() && getHuati) {
            adapter.list.filterIsInstance<PunchCalendarResponse>()
                .firstOrNull()?.let {
                    CalendarManager.getInstance().selectedDay = null
                    val index = adapter.list.indexOf(it)
                    it.dontSelectDay = true
                    adapter.notifyItemChanged(index)
                }
        } else if (!time.isNullOrEmpty()) {
            adapter.list.filterIsInstance<PunchCalendarResponse>()
                .firstOrNull()?.let {
                    if (it.dontSelectDay) {
                        it.dontSelectDay = false
                        adapter.notifyItemChanged(adapter.list.indexOf(it))
                    }
                }
        }
        val sort = SubjectSortResolver.resolve(sortType)
        // Set to the requested page; addNoteSection increments it after success, so the next
        // scroll load asks for page + 1.
        pageIndex = page
        val id = targetUser!!.id
        var userID: String? = id
        // On the member's own calendar, when the coterie cache has no me, the request is sent
        // without a user id.
        if (CoterieDetailCache.get(identifier)?.me == null && isSelf) {
            userID = null
        }

        punchViewModel.getSubjectNotes(identifier, spaceActivity!!.id, userID, time,
            false, sort, page, { response ->
                if (remarkAndHighlight) {
                    for (topic in response.me) {
                        topic.isShowMarkPopHint = true
                    }
                    for (topic in response.check_ins) {
                        topic.isShowMarkPopHint = true
                    }
                }
                addNoteSection(page, sort, response, time)
                isLoadingPage = false
            }, {
                isLoadingPage = false
            })
    }

    /**
     * Builds section titles for page 1 and hands everything to addSubjectNote; later pages pass
     * null titles.
     */
    private fun addNoteSection(pageIndex: Int, sort: SubjectSort, subjectNoteResponse: SubjectNoteResponse,
                               calendarTime: String?) {
        var subjectRank: SubjectRank? = null
        if (pageIndex == 1) {
            subjectRank = SubjectRank(getString(R.string.my_punch), color, sort, SubjectMode.unvisiable)
        }

        var showCalendarTime: SubjectRank? = null
        var subjectMode: SubjectMode = SubjectMode.unvisiable

        // Example titles: own calendar shows the note count, with the sort popup when total_count
        // > 0. Another member with no day shows their nickname and the chosen sort. Another member
        // on a day shows that day as text only and forces get_all.
        if (pageIndex == 1) {
            val subTitle: String
            val realOperatorSort: SubjectSort
            if (isSelf) {
                if (subjectNoteResponse.total_count > 0) {
                    subjectMode = SubjectMode.showpop
                }
                subTitle = String.format(MyApp.instance.resString(R.string.punch_daily_comment_count),
                                subjectNoteResponse.total_count)
                realOperatorSort = sort
            } else {
                if (calendarTime.isNullOrEmpty()) {
                    subTitle = String.format(MyApp.instance.resString(R.string.punch_calendar_other_title),
                        targetUser!!.nickname)
                    realOperatorSort = sort
                } else {
                    subTitle = String.format(MyApp.instance.resString(R.string.punch_calendar_other_title),
                        calendarTime)
                    subjectMode = SubjectMode.onlytext
                    realOperatorSort = SubjectSort.get_all
                }
            }
            showCalendarTime = SubjectRank(subTitle, color, realOperatorSort, subjectMode)
        }
        // Hot notes are requested only when the shown day is today and the calendar is the
        // member's own.
        val showHot = calendarTime?.let { isSameDayAsNow(it) } ?: false
        adapter.addSubjectNote(pageIndex, subjectNoteResponse, subjectRank, showCalendarTime,
            isSelf && showHot)

        // The next scroll load happens only while the server reports more pages.
        autoLoadMore = subjectNoteResponse.meta.more
        this.pageIndex = this.pageIndex + 1
        if (needScrollTop) {
            // Posted so the scroll runs after the new items are laid out.
            recyclerView.post {
                needScrollTop = false
                recyclerView.scrollToPosition(0)
            }
        }
    }

    /**
     * Replaces everything after the calendar item with an optional title and an empty message;
     * used by operations 0 and 4.
     */
    private fun showEmptyState(calendarTime: String?, emptyText: String) {
        if (calendarTime?.isNotEmpty() == true) {
            adapter.list.filterIsInstance<PunchCalendarResponse>()
                .firstOrNull()?.let {
                    if (it.dontSelectDay) {
                        it.dontSelectDay = false
                        adapter.notifyItemChanged(adapter.list.indexOf(it))
                    }
                }
        }

        // Everything after the calendar item is removed, so the header and calendar stay in place.
        adapter.list.filterIsInstance<PunchCalendarResponse>()
            .firstOrNull()?.let {
                val index = adapter.getDataIndex(it)
                adapter.removeDataFromIndex(index + 1)
            }

        // Another member's page keeps a text-only title with the chosen day above the empty
        // message.
        if (!isSelf) {
            val subTitle = String.format(MyApp.instance.resString(R.string.punch_calendar_other_title),
                            calendarTime)
            val subjectRank = SubjectRank(subTitle, color, SubjectSort.get_all, SubjectMode.onlytext)
            adapter.list.add(subjectRank)
        }

        adapter.list.add(EmptyText(emptyText))
        adapter.notifyDataSetChanged()
    }

    /**
     * Also attaches the load-more scroll listener, which drives later note pages.
     */
    private fun initToolbar() {
        toolbar.navigationIcon = resDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        midTitle.text = resString(R.string.punch_calendar)
        recyclerView.addOnScrollListener(loadMoreListener)
    }

    private fun likeTopicFor(topic: Topic) {
        topicViewModel.likeTopic(identifier, topic, true)
    }

    private fun unlikeTopicFor(topic: Topic) {
        topicViewModel.likeTopic(identifier, topic, false)
    }

    /**
     * Builds the intent this screen reads in handleIntent; launcher simply returns this companion.
     */
    companion object PunchCalendarLauncher {
        val launcher: PunchCalendarLauncher get() = this

        fun start(activity: Activity?,
                  identifier: String,
                  spaceActivity: SpaceActivity,
                  userInfo: UserInfo? = null,
                  yearMonthDay: String? = null) {
            val intent = Intent(activity, PunchCalendarActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey, identifier)
            intent.putExtra("spaceActivity", spaceActivity)
            // The day may be null; the screen then chooses a default in initInfo.
            intent.putExtra("time", yearMonthDay)
            if (userInfo != null) {
                intent.putExtra("userInfo", userInfo)
            }
            activity?.startActivity(intent)
            // Paired with the reverse animation in finish.
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Repeats the last note request for CalendarManager's selectDay at the current pageIndex.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        punchNote(CalendarManager.getInstance().selectDay, pageIndex)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                when(requestCode) {
                    RequestCodes.shareTopic -> {
                        val topic = data?.getSerializableExtra(KeyConstants.topicKey) as? Topic ?: return
                        // A random file name in the cache dir keeps each share's image separate.
                        val path = FileStore.cacheDir() + "/" + UUID.randomUUID() + ".1"
                        val layout = root_view

                        // Captures the whole screen as the share image; when no bitmap is
                        // produced, nothing is shared.
                        val bitmap = layout.viewToBitmap()
                        bitmap?.saveToSdcard(path, object : FileCallback {
                            override fun onFileReady(file: File) {
                                shareTopic(topic, path)
                            }
                        }, 409600)
                    }
                }
            }
            // Result 123 for request 122 switches to SessionStore's user as self and rebuilds the
            // list.
            123 -> {
                when(requestCode) {
                    122 -> {
                        targetUser = SessionStore.user
                        isSelf = true
                        initInfo(null)
                    }
                }
            }
        }

    }

    /**
     * Prepares topic and spaceActivity for the share screen.
     */
    private fun shareTopic(topic: Topic, imagePath: String) {
        topic.space = CoterieDetailCache.get(identifier)?.space
        spaceActivity?.let {
            // Raises punchCount only while status is not yet 1, so repeated shares add at most
            // one.
            if (it.status != 1) {
                it.status = 1
                it.punchCount = it.punchCount + 1
            }
            // Attaches whatever subject the pipeline last produced, which may be null.
            it.subject = subject
        }

        PunchNoteShareActivity.start(this, topic, spaceActivity, imagePath)
    }

    /**
     * Open-area spaces check create_comment against the topic's partition and do nothing when the
     * topic has none; other spaces check space-wide. Both paths store the response and continue in
     * checkCommentPermissionFor.
     */
    private fun getCommentCreatePermission(topic: Topic?) {
        if (CoterieDetailCache.get(identifier)?.isOpenArea() == true) {
            val topicPartitionId = topic?.partition_id ?: return
            permissionVM.getPermissionByName(identifier, topicPartitionId, Permissions.create_comment.name) {
                permissionResponse = it
                checkCommentPermissionFor(it, topic)
            }
            return
        }

        permissionVM.getPermissionByName(identifier, name = Permissions.create_comment.name) {
            permissionResponse = it
            checkCommentPermissionFor(it, topic)
        }
    }

    /**
     * Continues whenever a response exists. A topic with no comments opens the quick-comment
     * dialog, any other topic opens its detail scrolled to comments, and a null topic stops here.
     */
    private fun checkCommentPermissionFor(it: GetPermissionByNameResponse?, t: Topic?) {
        it?.let {
            if (t != null && t.comments_count == 0) {
                val dialog = QuickCommentDialog.newInstance()
                dialog.identifier = identifier
                dialog.topic = t
                dialog.show(supportFragmentManager, "dialog")
                return@let
            }

            CoterieDetailActivity.launchWithDefaults(this, identifier,
                    t?.id ?: return@let, scrollToComment = true)
        }
    }

    /**
     * Pushes a day into the subject pipeline; the key is dropped when the emitter is not yet set.
     */
    private fun setSubjectEmitterOf(key: String) {
        subjectEmmit?.onNext(key)
    }

    /**
     * Routes operation codes: 0 and 4 show an empty state with different text, 1 reloads surplus
     * and notes, 2 reloads the calendar only, 3 reloads the calendar and notes, and 6 lists all
     * notes without a day.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun datePickedEvent(event: DatePickedEvent) {
        Log.d("MyEventBus", javaClass.name + " DatePickedEvent " + event)
        when(event.operation) {
            0 -> showEmptyState(event.time, getString(R.string.punch_calendar_no_data))
            1 -> initSurPluInfo(event.time, getNote = true)
            2 -> initCanlendar(event.time, false)
            3 -> initCanlendar(event.time, true)
            4 -> showEmptyState(event.time, getString(R.string.punch_calendar_not_start))
            6 -> punchNote(null, 1, true)
        }
    }

    /**
     * After a punch, reloads the calendar and notes for the selected day so the new entry appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchSucceedEvent) {
        Log.d("MyEventBus", javaClass.name + " PunchSucceedEvent " + event)
        initCanlendar(CalendarManager.getInstance().selectDay, true)
    }

    /**
     * Turns off the mark hint on every topic in the list and rebinds all rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun topicOperationEvent2(event: TopicOperationEvent) {
        Log.d("MyEventBus", javaClass.name + " TopicOperationEvent " + event)
        if (event.operation == TopicOperation.SHOW_MARK_POP_HINT) {
            val topics = adapter.list.filterIsInstance<Topic>()
            topics.forEach {
                it.isShowMarkPopHint = false
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun provideRecyclerView(): RecyclerView {
        return recyclerView
    }

    /**
     * Applies the reverse transition on every close, including those triggered from handleIntent
     * and initInfo.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right)
    }

    /**
     * Resets the html_loading entry in EventHub to 0 whenever the screen pauses.
     */
    override fun onPause() {
        super.onPause()
        EventHub.update("html_loading", 0)
    }
}

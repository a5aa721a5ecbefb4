/*
 * Shows one theme of a punch activity and the paged notes under it in a single adapter.
 * loadSubject fetches the theme, clears the list, draws the header and asks loadNotes for page 1;
 * showNotes then places each page after the sort row. sortType and pageIndex are shared state: a
 * sort pick or a punch event goes back to page 1, while scrolling asks for pageIndex, which
 * showNotes advances. The refresh spinner is stopped by whichever request ends the chain. In
 * history mode the punch button is hidden and the header's more link closes this screen instead of
 * opening another.
 */
package com.renrorel.german.ui.home.coterie.punch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.SubjectNoteResponse
import com.renrorel.german.extension.addSubjectNote
import com.renrorel.german.extension.color
import com.renrorel.german.extension.registerDetail
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable
import com.renrorel.german.model.EmptyText
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.SubjectMode
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.BaseTopicActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsAdapter
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicSelectEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.SubjectSortResolver
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.card.CoterieFeedViewHolder
import com.renrorel.german.widget.card.EmptyTextViewHolder
import com.renrorel.german.widget.card.SubjectHeaderHolder
import com.renrorel.german.widget.card.SubjectRank
import com.renrorel.german.widget.card.SubjectRankHolder
import com.renrorel.german.widget.punch.CustomPopWindow
import com.renrorel.german.widget.punch.PunchSortAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 每日主题: one day's theme of a punch activity (its text and attachments) and the notes the members
 * punched under it, which can be sorted; members punch from here. Opened from the themes list of
 * the activity's history it shows a past theme, whose "more themes" entry goes back to that list.
 */
class DailySubjectActivity : BaseTopicActivity() {

    /**
     * An empty string when the extra is missing, so the cache lookups below then find no space.
     */
    private val identifier: String by lazy { intent?.getStringExtra(KeyConstants.identifierKey) ?: "" }

    private val spaceActivity: SpaceActivity by lazy { intent.getSerializableExtra(SPACE_ACTIVITY) as SpaceActivity }

    private val fromHistory: Boolean by lazy { intent?.getBooleanExtra(FROM_HISTORY, false) ?: false }

    private val punchViewModel: PunchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }

    /**
     * Falls back to colorAccent when the space is not cached or has no theme colour; it is used
     * for the spinner and for each sort row that is built.
     */
    private val themeColor: Int by lazy {
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.color() ?: color(R.color.colorAccent)
    }

    /**
     * Set only when loadSubject succeeds; until then loadNotes returns at once, so no notes can
     * load before the theme.
     */
    private var subject: Subject? = null

    /** The code SubjectSortResolver reads (the rows of R.array.punch_sort). */
    private var sortType = 0

    /**
     * Assigned each time the sort row is tapped, and only that popup's own listener dismisses it,
     * so it is always set before use.
     */
    private lateinit var pop: CustomPopWindow

    override fun recyclerView(): RecyclerView? =
        findViewById<TopicDetailRecyclerView>(R.id.recyclerView)

    private val headerListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // From history this screen sits on top of the themes list, so finishing returns there
            // instead of opening a second copy of it.
            if (view.id == R.id.moreTopic) {
                if (fromHistory) {
                    finish()
                } else {
                    PunchHistoryThemeActivity.start(this@DailySubjectActivity, identifier, spaceActivity)
                }
            }
        }
    }

    private val rankListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (view.id == R.id.comment_rank_layout) {
                // Opens the sort choices with the current sortType marked; a pick stores its row
                // position as the new code and reloads from page 1, so picking row 2 makes
                // SubjectSortResolver.fromCode(2) the sort of the next request.
                pop = CustomPopWindow.showDefault(this@DailySubjectActivity,
                    view,
                    R.array.punch_sort,
                    sortType,
                    intArrayOf(),
                    intArrayOf(),
                    false,
                    object : PunchSortAdapter.PunchSortListener {
                        override fun onItemClick(view: View, position: Int) {
                            sortType = position
                            pop.dismiss()
                            loadNotes(1)
                        }
                    })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_subject)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = svgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<AppCompatTextView>(R.id.midTitle).text = spaceActivity.title ?: string(R.string.punch_today_theme)

        val coterie = SingleCoterieCache.instance.getCoterie(identifier)?.space
        // Every row kind is registered before attachAdapter, so each kind has a holder when the
        // first data arrives.
        adapter.userSoleRegister()
        adapter.registerDetail(mapOf("identifier" to identifier))
        adapter.register(SubjectHeaderHolder::class.java, headerListener)
        adapter.register(RegisterItem(R.layout.layout_view_daily_comment_rank, SubjectRankHolder::class.java, rankListener))
        adapter.register(RegisterItem(R.layout.layout_item_empty_text, EmptyTextViewHolder::class.java))
        // The feed card, and the TopicsAdapter whose menu it uses, are registered only when the
        // space is cached; otherwise no note card type is added.
        if (coterie != null) {
            val topicsAdapter = TopicsAdapter(coterie, this, adapter, null, null)
            adapter.register(RegisterItem(R.layout.layout_view_coterie_feed, CoterieFeedViewHolder::class.java,
                topicsAdapter.menuAdapter, mapOf("identifier" to identifier)))
        }
        val list = findViewById<TopicDetailRecyclerView>(R.id.recyclerView)
        list.attachAdapter(adapter)
        list.addOnScrollListener(loadMoreListener)

        findViewById<SwipeRefreshLayout>(R.id.refresh).apply {
            setColorSchemeColors(themeColor)
            // Pull-to-refresh starts the whole chain again, theme first, so the notes are reloaded
            // with the fresh subject.
            setOnRefreshListener { loadSubject() }
        }

        // A past theme can no longer be punched on.
        findViewById<AppCompatTextView>(R.id.goPunch).apply {
            visibility = if (fromHistory) View.GONE else View.VISIBLE
            setOnClickListener { openPunchEditor() }
        }

        loadSubject()
    }

    private fun loadSubject() {
        // Without a theme id in the passed activity nothing is requested and the list stays as it
        // is.
        val subjectId = spaceActivity.subject?.id ?: return
        punchViewModel.getSubjectDetail(identifier, spaceActivity.id, subjectId, failed = {
            findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        }) { subject ->
            this.subject = subject
            // The fresh theme is also written back into spaceActivity, so openPunchEditor and any
            // later reload use its id.
            spaceActivity.subject = subject
            // The whole list is cleared before the header is drawn, so page 1 of the notes starts
            // from an empty adapter.
            adapter.removeAllData()
            SingleCoterieCache.instance.getCoterie(identifier)?.space?.let { coterie ->
                findViewById<TopicDetailRecyclerView>(R.id.recyclerView).showSubject(subject, spaceActivity, coterie)
            }
            // Notes are requested only after a successful theme load; on failure the spinner stops
            // and the list keeps its old rows.
            loadNotes(1)
        }
    }

    private fun loadNotes(page: Int) {
        // Returns without a request until a theme has loaded, so sort picks and punch events
        // before then do nothing.
        val subject = subject ?: return
        val sort = SubjectSortResolver.fromCode(sortType)
        // pageIndex is set to the requested page before the request, and showNotes moves it on by
        // one when the page arrives.
        pageIndex = page
        punchViewModel.getSubjectNotes(identifier, spaceActivity.id, null, subject.subjectDate,
            false, sort, page, { response ->
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                showNotes(page, response)
            }, {
                findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            })
    }

    private fun showNotes(page: Int, response: SubjectNoteResponse) {
        // The member's own notes come before the others' check-ins in the list handed to
        // addSubjectNote.
        val notes = response.me + response.check_ins
        if (page == 1) {
            // The sort row and the notes that follow it are replaced by the new first page.
            adapter.list.filterIsInstance<SubjectRank>().firstOrNull()?.let {
                adapter.removeDataFromIndex(adapter.getDataIndex(it))
            }
            adapter.list.filterIsInstance<EmptyText>().firstOrNull()?.let { adapter.removeData(it) }
            // An empty first page shows the no-data text; an empty later page adds no such row.
            if (notes.isEmpty()) {
                adapter.loadData(EmptyText(string(R.string.punch_calendar_no_data)))
            }
        }
        // The row text is the server's total_count formatted into the count string; a new row is
        // built for every page with the current sort.
        val rank = SubjectRank(String.format(string(R.string.punch_daily_comment_count), response.total_count),
            themeColor, SubjectSortResolver.fromCode(sortType), SubjectMode.showpop)
        adapter.addSubjectNote(page, notes, rank)
        // autoLoadMore gates onLoadMore: after page 1 arrives with more set, the next scroll asks
        // for page 2, because pageIndex becomes page + 1.
        autoLoadMore = response.getMeta().more
        pageIndex = page + 1
    }

    private fun openPunchEditor() {
        // Without a cached space the editor does not open; the theme id prefers the loaded subject
        // over the one passed in.
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)?.space ?: return
        NewEditorActivity.start(this, "PUNCH_EDITOR", coterie,
            spaceActivity = spaceActivity,
            typeEditorExtModel = TypeEditorExtModel(spaceActivity.id, subject?.id ?: spaceActivity.subject?.id, null, "0"),
            requestCode = RequestCodes.punchEditorRequestCode)
    }

    override fun onLoadMore(page: Int) {
        // The page number the scroll listener gives is ignored; pageIndex, kept by showNotes,
        // decides which page is requested.
        if (autoLoadMore) loadNotes(pageIndex)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSubjectUpdateEvent(event: PunchSubjectUpdateEvent) {
        Log.d("MyEventBus", "${javaClass.name} PunchSubjectUpdateEvent $event")
        // Events for other spaces are ignored; a matching update reloads the theme and therefore
        // the notes too.
        if (event.identifier == identifier) loadSubject()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun punchSucceedEvent(event: PunchTopicSelectEvent) {
        Log.d("MyEventBus", "${javaClass.name} PunchTopicSelectEvent $event")
        // A new punch in this space only needs the notes, so page 1 is reloaded with the current
        // sort and the theme is kept.
        if (event.identifier == identifier) loadNotes(1)
    }

    override fun finish() {
        super.finish()
        // These transitions mirror the ones start sets, so the screen slides back out to the
        // right.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object launcher {
        private const val SPACE_ACTIVITY = "spaceActivity"
        private const val FROM_HISTORY = "fromHistory"

        /** [fromHistory]: the theme is opened from the list of the activity's past themes. */
        fun start(activity: Activity, identifier: String, spaceActivity: SpaceActivity, fromHistory: Boolean = false) {
            // The keys here match the ones the lazy fields read; fromHistory defaults to false, so
            // callers outside the themes list get the view where punching is possible.
            val intent = Intent(activity, DailySubjectActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey, identifier)
            intent.putExtra(SPACE_ACTIVITY, spaceActivity)
            intent.putExtra(FROM_HISTORY, fromHistory)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }

        fun launch(activity: Activity, identifier: String, spaceActivity: SpaceActivity, fromHistory: Boolean = false) {
            // Same as start, with the same defaults.
            start(activity, identifier, spaceActivity, fromHistory)
        }
    }
}

/*
 * Shows a paged, sortable and searchable list of the members' check-in calendars for one coterie
 * activity, and is opened for a result. onCreate checks the intent extras, registers a rank header
 * row and a user card row on the MoreAdapter, then calls reloadData. reloadData resets paging and
 * calls loadPageUser, which asks PunchViewModel for one page and hands the rows to the adapter.
 * The sort popup, the search box, the retry hook and the page callback all share mutable state:
 * pageIndex, autoLoadMore, isLoadingPage, sortType, searchText and items. Tapping a member opens
 * PunchCalendarActivity, except in one case where the screen returns result 123 to its caller
 * instead.
 */
package com.renrorel.german.ui.home.coterie.punch

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Empty
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.SubjectMode
import com.renrorel.german.model.SubjectSort
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.widget.card.SubjectRank
import com.renrorel.german.widget.card.SubjectRankHolder
import com.renrorel.german.widget.card.UserCardViewHolder
import com.renrorel.german.widget.punch.CustomPopWindow
import com.renrorel.german.widget.punch.PopupCallbacks
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class PunchUserCalendarListActivity : AppBaseActivity() {

    /**
     * Falls back to an empty string when the extra is absent, and onCreate finishes the screen in
     * that case, so later code can rely on a non-empty identifier.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.keys.identifierKey) ?: ""
    }
    private val adapter = MoreAdapter()
    private var searchText: String = ""
    /**
     * Holds only the page now being built: each callback clears it before filling it and passing
     * it to adapter.loadData, so it never holds the whole list.
     */
    private val items: MutableList<Any> = mutableListOf()
    /**
     * Uses the coterie's cached theme colour when there is one, else the app accent colour; the
     * rank header is drawn with it.
     */
    private val color: Int by lazy {
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()
            ?: MyApp.instance.color(R.color.colorAccent)
    }
    private val punchViewModel: PunchViewModel by lazy {
        ViewModelProvider(this)
            .get(PunchViewModel::class.java)
    }
    /**
     * Assigned only when the rank header is tapped, and the sort callback that dismisses it can
     * run only after that assignment.
     */
    lateinit var pop: CustomPopWindow
    /**
     * Taken from the chosen popup position: 0 labels the header punch_day and shows day counts on
     * the cards, and any other value labels it join_time.
     */
    private var sortType = 0
    private var spaceActivity: SpaceActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast turns a missing or wrongly typed extra into null instead of throwing.
        spaceActivity = intent.getSerializableExtra("spaceActivity") as? SpaceActivity
        // Both checks run before any view is inflated, which lets the rest of the screen use
        // spaceActivity!! without a null check.
        if (identifier.isEmpty() || spaceActivity == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_punch_user_calendar_list)
        val title = findViewById<EmojiAppCompatTextView>(ViewIds.midTitle)
        title.text = string(R.string.punch_calendar_other_user)
        initViews()
        findViewById<RecyclerView>(ViewIds.recyclerView).addOnScrollListener(loadMoreListener)
        // Returning isRefreshing consumes every touch while a load is running, so the list cannot
        // be scrolled or tapped mid-refresh.
        findViewById<RecyclerView>(ViewIds.recyclerView).setOnTouchListener { _, _ ->
            findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing
        }
        with(adapter) {
            userSoleRegister()
            register(
                RegisterItem(
                    R.layout.layout_view_user_punch_calendar_rank,
                    SubjectRankHolder::class.java, rankClickListener
                )
            )
            register(
                RegisterItem(
                    R.layout.layout_user,
                    UserCardViewHolder::class.java,
                    object : MoreClickListener() {
                        override fun onItemClick(v: View, positions: Int) {
                            val userInfo = v.tag as UserInfo
                            // Tapping one's own entry without membership hands control back to the caller
                            if (SingleCoterieCache.getCoterie(identifier)?.me == null && userInfo.no == SessionStore.user?.no) {
                                // The caller started this screen with request code 122 in
                                // Launcher.start and receives 123 here.
                                setResult(123)
                                finish()
                            } else {
                                PunchCalendarActivity.start(
                                    this@PunchUserCalendarListActivity,
                                    identifier,
                                    spaceActivity!!,
                                    userInfo
                                )
                            }
                        }
                    }, mapOf("identifier" to identifier)
                )
            )
            attachTo(findViewById<RecyclerView>(R.id.recyclerView))
            val activityRootView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            // Show the search cursor only while the soft keyboard takes up screen space
            activityRootView.viewTreeObserver.addOnGlobalLayoutListener {
                val r = Rect()
                activityRootView.getWindowVisibleDisplayFrame(r)
                // For example, a 2000 px root with a 1200 px visible frame gives a difference of
                // 800 px. That exceeds 100 dp, which is 300 px at density 3, so the cursor is
                // shown.
                val heightDiff: Int = activityRootView.rootView.height - r.height()
                val visible = heightDiff > this@PunchUserCalendarListActivity.dp2px(100f)
                findViewById<EditText>(ViewIds.searchEdit).isCursorVisible = visible
            }
        }
        findViewById<SwipeRefreshLayout>(ViewIds.refresh).apply {
            // Switching off the pull gesture still leaves the spinner under code control, which
            // loadPageUser uses to show progress.
            isEnabled = false
        }
        reloadData()
    }

    /**
     * Clears all rows and restarts from page 1 with no nickname filter, so any search that was
     * active is dropped.
     */
    private fun reloadData() {
        adapter.removeAllData()
        pageIndex = 1
        autoLoadMore = true
        loadPageUser(true, null)
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.apply {
            navigationIcon = this@PunchUserCalendarListActivity.getSvgDrawable(
                R.drawable.svg_back_dark
            )
            setNavigationOnClickListener {
                finish()
            }
        }
        // The search listeners are attached only when the coterie is cached and has a non-null
        // space; otherwise the search box does nothing.
        SingleCoterieCache.getCoterie(identifier)?.let {
            it.space?.apply {
                theme_color?.apply {
                    findViewById<SwipeRefreshLayout>(ViewIds.refresh).setColorSchemeColors(
                        color()
                    )
                }
                findViewById<EditText>(ViewIds.searchEdit).isCursorVisible = false
                findViewById<EditText>(ViewIds.searchEdit).addTextChangedListener(searchTextWatcher)
                findViewById<EditText>(ViewIds.searchEdit).setOnEditorActionListener(editorActionListener)
                findViewById<RecyclerView>(ViewIds.recyclerView).setOnTouchListener { _, _ ->
                    findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing
                }
            }
        }
    }

    /**
     * A null nickname lists all members. Only the IME search action passes a nickname, so later
     * pages fetched by the scroll or retry paths request null.
     */
    private fun loadPageUser(isFirstRefresh: Boolean, nickname: String?) {
        if (isFirstRefresh) {
            if (!findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing) {
                findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = true
            }
        }
        punchViewModel.getPuncherCalendarUser(
            identifier,
            spaceActivity!!.id,
            sortType,
            pageIndex,
            nickname
        ) {
            // Tells the load-more logic whether the server has further pages.
            autoLoadMore = it.meta.more
            items.clear()
            // Old rows are removed on a first refresh or on page 1, so a new sort or search
            // replaces the list instead of appending to it.
            if (isFirstRefresh || pageIndex == 1) {
                adapter.removeAllNotRefresh()
            }
            // Entries without a member are dropped. Each remaining member gets its check-in day
            // count copied from dakaCount before it becomes a card.
            val data = it.list.filter { e ->
                e.member != null
            }.map { danka ->
                danka.member!!.check_in_days = danka.dakaCount
                danka.member!!.showCheckInDays = sortType == 0
                danka.member!!
            }.toList()

            // The header is added only on the first page and only if it has data: a page 1 with 20
            // members yields 21 rows, and page 2 yields 20.
            if (pageIndex == 1 && data.isNotEmpty()) {
                val rank = SubjectRank(MyApp.instance.string(R.string.member_list), color, subjectSort =
                if (sortType == 0) {
                    SubjectSort.punch_day
                } else {
                    SubjectSort.join_time
                }, subjectMode = SubjectMode.calendarlist
                )
                items.add(rank)
            }
            if (data.isNotEmpty()) {
                items.addAll(data)
            }
            // Advances even when the page was empty, so the next request asks for the following
            // page number.
            pageIndex++

            adapter.loadData(items)

            // The search placeholder appears only when the adapter is still empty and a non-blank
            // nickname was searched. An empty list with no search shows nothing.
            if (adapter.itemCount == 0) {
                if (nickname.isNullOrBlank().not()) {
                    adapter.loadData(Empty(R.drawable.icon_empty_search,
                        string(R.string.empty_search)))
                }
            }

            // After appending a later page, a 60 dp scroll brings the first new rows into view.
            if (isFirstRefresh.not() && items.isNotEmpty()) {
                findViewById<RecyclerView>(ViewIds.recyclerView).smoothScrollBy(
                    0,
                    dp2px(60f)
                )
            }
            findViewById<SwipeRefreshLayout>(ViewIds.refresh).isRefreshing = false
            // Clearing this flag allows the scroll listener or retry to start the next page.
            isLoadingPage = false
        }
    }

    override fun onRetryClick() {
        // Marks a load as running before the request so that the scroll path does not start a
        // second one.
        isLoadingPage = true
        loadPageUser(false, null)
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the transition Launcher.start uses; back navigation and the result
        // path both come through here.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    private val searchTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            // Clearing the box restores the full list at once. Typed text is only stored and
            // fetches nothing until the IME search action.
            if (editable.isNotEmpty().not()) {
                reloadData()
            } else {
                autoLoadMore = true
                pageIndex = 1
                searchText = editable.toString()
            }
        }
    }

    private val rankClickListener = object : MoreClickListener() {
        override fun onItemClick(v: View, positions: Int) {
            // Only taps on the header's sort area are handled; other views in the rank row are
            // ignored.
            when (v.id) {
                R.id.comment_rank_layout -> {
                    v.tag.let { rank ->
                        if (rank is SubjectRank) {
                            if (rank.subjectMode == SubjectMode.calendarlist) {
                                pop = CustomPopWindow.showDefault(
                                    this@PunchUserCalendarListActivity,
                                    findViewById<LinearLayout>(ViewIds.comment_rank_layout),
                                    R.array.punch_sort2,
                                    sortType,
                                    intArrayOf(),
                                    intArrayOf(),
                                    false,
                                    PopupCallbacks.PunchSortListener { _, position ->
                                        sortType = position
                                        // Restarting from page 1 applies the new sort, then the
                                        // popup is closed.
                                        reloadData()
                                        pop.dismiss()
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    private val editorActionListener: TextView.OnEditorActionListener =
        TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                this@PunchUserCalendarListActivity.hideSoftInput()
                findViewById<EditText>(ViewIds.searchEdit).clearFocus()
                // Leading newlines are stripped, so a query made only of newlines is treated as
                // empty.
                val searchTextStr = ImageUrlUtils.trimLeadingNewlineAndChar(searchText, "\n")
                if (TextUtils.isEmpty(searchTextStr).not()) {
                    adapter.removeAllData()
                    pageIndex = 1
                    autoLoadMore = true
                    items.clear()
                    loadPageUser(true, searchTextStr)
                } else {
                    // Returning false for an empty query leaves the action unhandled and nothing
                    // is reloaded, though the keyboard has already been hidden.
                    return@OnEditorActionListener false
                }
                return@OnEditorActionListener true
            }
            false
        }

    companion object Launcher {
        /**
         * A null space can be passed, but the screen then finishes in onCreate. Request code 122
         * pairs with result 123 set by the own-entry tap.
         */
        fun start(activity: Activity, identifier: String, space: SpaceActivity?) {
            val intent = Intent(activity, PunchUserCalendarListActivity::class.java)
            intent.putExtra(KeyConstants.keys.identifierKey, identifier)
            intent.putExtra("spaceActivity", space)
            activity.startActivityForResult(intent, 122)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

}

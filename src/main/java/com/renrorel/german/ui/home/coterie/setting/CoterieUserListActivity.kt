/*
 * Shows the members of one space, identified by an identifier passed in the Intent, as a paged
 * RecyclerView list driven by a MoreAdapter. onCreate registers row holders, wires click and
 * scroll listeners and calls reloadData, which resets paging and calls loadPageUser. Each server
 * page is assembled into the items buffer, by role, by topic count or by activity window depending
 * on sortKey, and then appended to the adapter. EventBus subscribers react to search, member
 * removal, co-admin changes and badge counts by reloading, searching or patching rows in place.
 * Paging state (pageIndex, autoLoadMore, isLoadingPage) is shared between the load, search and
 * retry paths.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.model.badge
import com.renrorel.german.model.text
import com.renrorel.german.ui.home.coterie.setting.UserInfoEvent as SetCoAdminEvent
import com.renrorel.german.ui.home.coterie.setting.UserInfoCarrier as UserRemoveEvent
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.appendIdentifier
import com.renrorel.german.extension.hasTitle as containsTitle
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.removeDatas as removeItems
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.im.presentation.business.RecentConversationListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.model.MemberSortTitle
import com.renrorel.german.model.MenuItem2 as IconRight
import com.renrorel.german.model.EmptyModel
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SearchKeyword
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.im.C2CChatViewModel as StartC2CChatViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.notify.BadgeCount
import com.renrorel.german.ui.notify.JoinRequestActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.widget.card.IconRightTextHolder
import com.renrorel.german.widget.card.LoadingCard
import com.renrorel.german.widget.card.NotifyJoinRequestHolder
import com.renrorel.german.widget.card.SearchKeyEmptyEvent
import com.renrorel.german.widget.card.SearchKeyWordEvent
import com.renrorel.german.widget.card.SearchViewHolder
import com.renrorel.german.widget.card.SortHeaderCard
import com.renrorel.german.widget.card.UserCardViewHolder
import com.renrorel.german.widget.punch.PopupCallbacks
import com.renrorel.german.widget.punch.CustomPopWindow
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_coterie_user_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Member list screen; it finishes at once if no identifier was supplied.
 */
class CoterieUserListActivity : AppBaseActivity() {

    /**
     * Launch helper that all callers use so the extras and slide animation stay consistent.
     */
    companion object {

        /**
         * showJoinRequest 决定是否显示加入空间请求栏目
         */
        fun start(activity: Activity, identifier: String, imUser: Boolean? = null, showJoinRequest: Boolean = false, tid: String? = null) {
            // The identifier is required; onCreate closes the screen when it is missing or empty.
            val intent = Intent(activity, CoterieUserListActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.identifier(), identifier)
            intent.putExtra(KeyConstants.ExtraKeys.showJoinRequest(), showJoinRequest)
            if (tid != null) {
                intent.putExtra(KeyConstants.ExtraKeys.tid(), tid)
            }
            // imUser is written only when given; the row click reads it with a default of false,
            // so null behaves like false and opens profiles instead of chats.
            if (imUser != null) {
                intent.putExtra("imUser", imUser)
            }
            activity.startActivity(intent)
            // Paired with the reverse transition in finish().
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * orEmpty turns a missing extra into "", which onCreate treats as the signal to finish.
     */
    private val identifier by lazy {
        intent?.getStringExtra(KeyConstants.ExtraKeys.identifier()).orEmpty()
    }

    private val titleList by lazy {
        buildSortTitles()
    }

    /**
     * Optional value forwarded unchanged to both getGroupUsers and searchUsers; null when the
     * caller passed none.
     */
    private val tid by lazy {
        intent?.getStringExtra(KeyConstants.ExtraKeys.tid())
    }

    private val imchatViewModel by lazy {
        ViewModelProvider(this).get(StartC2CChatViewModel::class.java)
    }

    private val coterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    /**
     * Read once in onCreate; loadPageUser uses it to decide whether the join-request row may be
     * shown.
     */
    private var showJoinRequest: Boolean = false

    /**
     * Index of the chosen sort option (0 default, 1 active, 2 topics); passed back to the popup so
     * it can mark the current choice.
     */
    private var sortType = 0

    private val adapter = MoreAdapter()

    /**
     * Set by the search event; onRetryClick searches again when it is non-blank and otherwise
     * reloads the normal paged list.
     */
    private var searchKeyword: String = ""

    /**
     * One of "", "active" or "topics". It selects both the sort parameter sent to the server and
     * how loadPageUser groups each page.
     */
    private var sortKey: String = ""

    /**
     * Scratch buffer for one page: it is cleared at the start of every successful response,
     * filled, then handed to adapter.loadData in a single call.
     */
    private val items = mutableListOf<Any>()

    // 已排序用户的当前所处的分割的字母
    private var currentLetter = ""
    /**
     * Assigned right after the popup is created; the popup's item callback dismisses it, which
     * works because a tap can only happen after this assignment.
     */
    lateinit var pop: CustomPopWindow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView, so no views or listeners are set up for a screen without
        // an identifier.
        if (identifier.isEmpty()) {
            finish()
            return
        }

        showJoinRequest = intent.getBooleanExtra(KeyConstants.ExtraKeys.showJoinRequest(), false)

        setContentView(R.layout.activity_coterie_user_list)
        midTitle.text = this.string(R.string.space_user)

        setupToolbar()

        // 添加加载更多事件
        recyclerView.addOnScrollListener(loadMoreListener)

        recyclerView.setOnTouchListener { v, event ->
            refresh.isRefreshing
        }

        adapter.userSoleRegister()

        adapter.register(SearchViewHolder::class.java)
        // Handles the icon rows (join requests and the not_replenish entry) by comparing the row
        // text.
        adapter.register(IconRightTextHolder::class.java, MemberActionListener(this))
        adapter.register(LoadingCard::class.java)
        // Tapping the sort header opens a popup of the member_sort options with the current
        // sortType preselected.
        adapter.register(SortHeaderCard::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                val popupWindow = CustomPopWindow.showDefault(
                        this@CoterieUserListActivity,
                        view,
                        R.array.member_sort,
                        sortType,
                        intArrayOf(),
                        intArrayOf(),
                        false,
                        listener = object : PopupCallbacks.PunchSortListener {
                            override fun onItemClick(target: View, index: Int) {
                                // The index is stored before the switch so the next popup opens on
                                // this choice; indexes beyond 2 keep the previous sortKey.
                                sortType = index
                                when (index) {
                                    0 -> {
                                        this@CoterieUserListActivity.sortKey = ""
                                        (view as TextView).text = this@CoterieUserListActivity.string(R.string.default_rank)
                                    }
                                    1 -> {
                                        this@CoterieUserListActivity.sortKey = "active"
                                        (view as TextView).text = this@CoterieUserListActivity.string(R.string.sort_by_active)
                                    }
                                    2 -> {
                                        this@CoterieUserListActivity.sortKey = "topics"
                                        (view as TextView).text = this@CoterieUserListActivity.string(R.string.sort_by_topic)
                                    }
                                    else -> {
                                    }
                                }

                                // The floating letter bar only makes sense for the grouped
                                // "active" view, so it is hidden for the other sorts.
                                if (this@CoterieUserListActivity.sortKey == "active") {
                                    letter_container.setVisible(true)
                                } else {
                                    letter_container.setVisible(false)
                                }
                                // A new sort order invalidates every loaded page, so the list
                                // restarts from page 1 before the popup is closed.
                                reloadData()
                                pop.dismiss()
                            }

                        })
                this@CoterieUserListActivity.pop = popupWindow
            }
        })
        // Holder for member cards; the identifier is handed to the holder as extra data, and the
        // clicked UserInfo is read from the view's tag.
        adapter.register(RegisterItem(R.layout.layout_user, UserCardViewHolder::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                val user = view.tag as UserInfo

                // In chat mode a tap opens a one-to-one chat, except when the tapped user is the
                // current user according to the cached space detail.
                val isIM = intent.getBooleanExtra("imUser", false)
                if (isIM) {
                    user.id?.let {
                        val response = SingleCoterieCache.instance.getCoterie(identifier)
                        if (it != response?.me?.id) {
                            imUserJump(it)
                        }
                    }
                } else {
                    ProfileActivity.launch(this@CoterieUserListActivity, identifier, user)
                }
            }

        }, mapOf("identifier" to identifier)))

        // The join-request notice row opens the join-request screen through userClickListener.
        adapter.register(NotifyJoinRequestHolder::class.java, userClickListener)
        adapter.attachTo(recyclerView)
        // Returns false so the list still scrolls and receives clicks; only a finger-down is used,
        // to hide the keyboard.
        recyclerView.setOnTouchListener({ _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                this.hideSoftInput()
            }
            false
        })

        // Pull-to-refresh is switched off, but the spinner is still driven in code as a loading
        // indicator by loadPageUser and the search callbacks.
        refresh.isEnabled = false

        // First page load; the layout manager is read only after this point for the scroll
        // listener below.
        reloadData()
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager

        // Sticky-header behaviour for the grouped "active" view: the letter bar shows the group
        // the first visible row belongs to and is pushed up as the next group title approaches.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                fun isGroup(): Boolean {
                    return sortKey == "active"
                }
                if (!isGroup()) return
                val firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
                if (firstItemPosition < 0) return
                // The nearest title above the first visible row names the group the user is
                // currently scrolling through.
                val lastTitleItem = adapter.list.subList(0, firstItemPosition).findLast { it is MemberSortTitle }
                var currentTitle: String? = null

                if (lastTitleItem is MemberSortTitle) {
                    currentTitle = lastTitleItem.title
                }
                val firstItem = adapter.list.get(firstItemPosition)

                // If the first visible row is itself a title, it wins over the one found above.
                if (firstItem is MemberSortTitle) {
                    currentTitle = firstItem.title
                }

                // When no title is found, as when the list holds only header rows, the bar is
                // hidden.
                currentTitle?.let {
                    letter.setText(it)
                    this@CoterieUserListActivity.currentLetter = it

                    letter_container.setVisible(true)
                } ?: letter_container.setVisible(false)

                // Titles in list order, so the entry after currentLetter is the next group down.
                val letters: List<String> = adapter.list.filterIsInstance<MemberSortTitle>().map { it.title }

                val currentLetterIndex = letters.indexOf(this@CoterieUserListActivity.currentLetter)
                val nextIndex = currentLetterIndex + 1
                // On the last group there is nothing to push the bar, so it is reset to its
                // resting position.
                if (nextIndex >= letters.size) {
                    letter_container.translationY = 0F
                    return
                }

                val nextLetter = letters[nextIndex]

                val sortTitlePosition = adapter.list.indexOfFirst { it is MemberSortTitle && it.title == nextLetter }
                val nextTitle = linearLayoutManager.findViewByPosition(sortTitlePosition)
                // Push-up effect: when the next title's top is between 1 and 64 pixels, the bar is
                // shifted up by the overlap, e.g. top 40 gives translationY -24; otherwise it
                // rests at 0.
                if (nextTitle != null && nextTitle.top in (1..64)) {
                    letter_container.translationY = (nextTitle.top - 64).toFloat()
                } else {
                    letter_container.translationY = 0F
                }

            }
        })
    }

    /**
     * Clears all rows and paging state, then loads page 1 with the spinner shown.
     */
    private fun reloadData() {
        adapter.removeAllData()
        pageIndex = 1
        autoLoadMore = true
        loadPageUser(true)
    }

    /**
     * Looks up the chat for this user in the space, then resolves its group id to a conversation;
     * a null conversation shows an error toast instead of opening the chat.
     */
    private fun imUserJump(userId: String) {
        imchatViewModel.fetchChatById(identifier = identifier, userId = userId, success = {
            TeamSessionManager.fetchTeamInfo(it.im_c2c_group_id, object : RecentConversationListener {
                override fun onRecentConversation(conversation: ViewConversation?) {
                    if (conversation != null) {
                        ImChatActivity.open(this@CoterieUserListActivity, conversation)
                    } else {
                        ToastUtils.showToast(this@CoterieUserListActivity, this@CoterieUserListActivity.string(R.string.join_chat_error))
                    }
                }
            })
        })
    }

    /**
     * Back arrow closes the screen; the spinner takes the space's theme colour when the cached
     * space detail has one.
     */
    private fun setupToolbar() {
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        SingleCoterieCache.instance.getCoterie(identifier)?.let { response: CoterieDetailResponse ->
            response.space?.let { coterie: Coterie ->
                coterie.theme_color?.let {
                    refresh.setColorSchemeColors(it.color())
                }

                recyclerView.setOnTouchListener { v, event ->
                    refresh.isRefreshing
                }
            }
        }
    }

    /**
     * Loads one page of members into the adapter; isFirstRefresh marks a load started by
     * reloadData, as opposed to one started by retry.
     */
    private fun loadPageUser(isFirstRefresh: Boolean) {
        if (isFirstRefresh) {
            if (!refresh.isRefreshing) {
                refresh.isRefreshing = true
            }
        }
        val response = SingleCoterieCache.instance.getCoterie(identifier)
        val role = response?.me?.role
        // Plain members get no sort parameter, so they always see the server's default order
        // whatever sort they picked.
        val isMember = role == UserRole.member

        val sort = if (isMember) {
            null
        } else {

            if (sortKey.isEmpty()) null else sortKey

        }
        // On success, response.meta.more decides whether scrolling may fetch another page; on
        // failure only the spinner and the loading flag are reset.
        coterieViewModel.getGroupUsers(identifier, page = pageIndex, sort = sort, order = "", tid = tid, onSuccess = { response ->
            autoLoadMore = response.meta.more

            items.clear()
            if (isFirstRefresh) {
                adapter.removeAllNotRefresh()
            } else {
                // A retry after a failed first page still has pageIndex 1, so stale rows are
                // cleared here too.
                if (pageIndex == 1) {
                    adapter.removeAllNotRefresh()
                }
            }

            pageIndex++
            if (adapter.itemCount == 0) {

                adapter.loadData(SearchKeyword())
                val notifyCount: Int = response.applies_count
                // 显示待加入空间请求数量
                if (showJoinRequest && (notifyCount > 0 || response.has_applies)) {
                    adapter.loadData(IconRight(text = string(R.string.join_space_request), badge = "${notifyCount}"))
                }

                if (!isMember) {
                    adapter.loadData(EmptyModel())
                }

                if (!response.members.isNullOrEmpty() && sortKey.isEmpty()) {
                    val coteire = SingleCoterieCache.instance.getCoterie(identifier)
                    val customNames = coteire?.memberNameCustom
                    // Custom role names from the cached space take priority; the built-in admin
                    // and co_admin strings are used when the space defines none.
                    items.add(0, MemberSortTitle(String.format(string(R.string.admin_and_co_admin_replace), customNames?.admin
                            ?: string(R.string.admin), customNames?.coAdmin
                            ?: string(R.string.co_admin))))
                }
            }

            when (sortKey) {
                "topics" -> {
                    items.addAll(response.members)

                    // Switches on the topic count for each card in this page.
                    items.filterIsInstance<UserInfo>().forEach {
                        it.showTopicCount = true
                    }
                }
                "active" -> {
                    groupByActiveTime(response)
                }
                "" -> {
                    addMembersByRole(response, isFirstRefresh)
                }
            }

            adapter.loadData(items)
            refresh.isRefreshing = false

            isLoadingPage = false
        }, onFailed = {
            refresh.isRefreshing = false
            isLoadingPage = false
        })
    }

    /**
     * Buckets one page of members by active_ts (seconds) relative to the end of today and appends
     * each non-empty bucket after its title, newest first. Example: with end of today E, a
     * timestamp of E - 1000000 falls in the second window, E - 2592000 up to E - 604800, and goes
     * under out_week.
     */
    private fun groupByActiveTime(response: AllUserResponse) {
        val insideWeek = mutableListOf<UserInfo>()
        val outsideWeek = mutableListOf<UserInfo>()
        val outsideMonth = mutableListOf<UserInfo>()
        val outside3Month = mutableListOf<UserInfo>()
        val outside6Month = mutableListOf<UserInfo>()
        val outsideYear = mutableListOf<UserInfo>()
        val outside2Year = mutableListOf<UserInfo>()
        val outside3Year = mutableListOf<UserInfo>()

        for (item in response.members) {
            val timeStamp = item.active_ts?.toLong()
            // Members without a timestamp are left out of the grouped view.
            timeStamp ?: continue

            // Each range is half-open, so a boundary value belongs to the older window; a
            // timestamp at or after E, or below 0, matches no branch and is not listed.
            when (timeStamp) {
                in (TimeFormatUtils.getEndOfTodaySeconds() - 604800) until (TimeFormatUtils.getEndOfTodaySeconds()) -> {
                    insideWeek.add(item)
                }
                in (TimeFormatUtils.getEndOfTodaySeconds() - 2592000) until (TimeFormatUtils.getEndOfTodaySeconds() - 604800) -> {
                    outsideWeek.add(item)
                }

                in (TimeFormatUtils.getEndOfTodaySeconds() - 7776000) until (TimeFormatUtils.getEndOfTodaySeconds() - 2592000) -> {
                    outsideMonth.add(item)
                }

                in (TimeFormatUtils.getEndOfTodaySeconds() - 15552000) until (TimeFormatUtils.getEndOfTodaySeconds() - 7776000) -> {
                    outside3Month.add(item)
                }

                in (TimeFormatUtils.getEndOfTodaySeconds() - 31104000) until (TimeFormatUtils.getEndOfTodaySeconds() - 15552000) -> {
                    outside6Month.add(item)
                }

                in (TimeFormatUtils.getEndOfTodaySeconds() - 62208000) until (TimeFormatUtils.getEndOfTodaySeconds() - 31104000) -> {
                    outsideYear.add(item)
                }
                in (TimeFormatUtils.getEndOfTodaySeconds() - 93312000) until (TimeFormatUtils.getEndOfTodaySeconds() - 62208000) -> {
                    outside2Year.add(item)
                }
                in 0 until (TimeFormatUtils.getEndOfTodaySeconds() - 93312000) -> {
                    outside3Year.add(item)
                }
            }
        }

        if (insideWeek.isNotEmpty()) {
            // The title is skipped when an earlier page already added it, so a group that
            // continues across pages keeps a single header.
            if (!adapter.containsTitle(string(R.string.in_week))) {
                items.add(MemberSortTitle(string(R.string.in_week)))
            }
            items.addAll(insideWeek)
        }
        if (outsideWeek.isNotEmpty()) {
            if (!adapter.containsTitle(string(R.string.out_week))) {
                items.add(MemberSortTitle(string(R.string.out_week)))
            }
            items.addAll(outsideWeek)
        }
        if (outsideMonth.isNotEmpty()) {
            if (!adapter.containsTitle(string(R.string.out_month))) {
                items.add(MemberSortTitle(string(R.string.out_month)))
            }
            items.addAll(outsideMonth)
        }
        if (outside3Month.isNotEmpty()) {
            if (!adapter.containsTitle(string(R.string.out_3month))) {
                items.add(MemberSortTitle(string(R.string.out_3month)))
            }
            items.addAll(outside3Month)
        }
        if (outside6Month.isNotEmpty()) {
            if (!adapter.containsTitle(string(R.string.out_6month))) {
                items.add(MemberSortTitle(string(R.string.out_6month)))
            }
            items.addAll(outside6Month)
        }
        if (outsideYear.isNotEmpty()) {
            if (!adapter.containsTitle(string(R.string.out_year))) {
                items.add(MemberSortTitle(string(R.string.out_year)))
            }
            items.addAll(outsideYear)
        }
        if (outside2Year.isNotEmpty()) {
            if (!adapter.containsTitle(string(R.string.out_2year))) {
                items.add(MemberSortTitle(string(R.string.out_2year)))
            }
            items.addAll(outside2Year)
        }
        if (outside3Year.isNotEmpty()) {
            if (!adapter.containsTitle(string(R.string.out_3year))) {
                items.add(MemberSortTitle(string(R.string.out_3year)))
            }
            items.addAll(outside3Year)
        }
    }

    /**
     * 处理用户角色排序问题(同时需要处理成员排序)
     * @param response 数据
     * @param isFirstRefresh 是否是第一次拉取数据
     */
    private fun addMembersByRole(response: AllUserResponse, isFirstRefresh: Boolean) {
        // An empty page adds nothing; otherwise the first and last members of the page decide how
        // role headers are placed.
        val startRole = response.members.firstOrNull() ?: return
        val endRole = response.members.last()
        // A first page holding exactly one member is added as is, with no member header.
        if (isFirstRefresh && (startRole == endRole) && response.members.count() == 1) {
            items.addAll(response.members)
        } else if (startRole.role != endRole.role) {
            // A page that starts with a non-member role and ends with plain members gets the
            // member header placed between the two groups; the filters move every non-member in
            // front of every member.
            if (endRole.role == UserRole.member) {
                // 非成员用户全部添加
                items.addAll(response.members.filter { it.role != UserRole.member })
                // 添加 成员: 分组头
                items.add(items.count(), MemberSortTitle(appendIdentifier(this@CoterieUserListActivity.string(R.string.member), identifier)))
                // 最后,添加成员
                items.addAll(response.members.filter { it.role == UserRole.member })
            } else {
                // A page with mixed roles that does not end with a plain member is added without a
                // header.
                items.addAll(response.members)
            }
        } else if (startRole.role == endRole.role && startRole.role == UserRole.member) {

            // 如果当前页全是成员
            if (adapter.itemCount > 0) {
                val addedItem = adapter.getData(adapter.itemCount - 1)

                if (addedItem is UserInfo && addedItem.role != UserRole.member) {
                    items.add(0, MemberSortTitle(appendIdentifier(this@CoterieUserListActivity.string(R.string.member), identifier)))
                }
            }
            items.addAll(response.members)
        } else {
            // 当前页全是同一非成员角色(如多个协管理员)
            items.addAll(response.members)
        }
    }

    /**
     * Click handler for the join-request notice row.
     */
    private val userClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            JoinRequestActivity.start(this@CoterieUserListActivity, identifier)
        }
    }

    /**
     * Searches members by name, up to 100 per page, using the shared pageIndex. Old Empty
     * placeholders are removed before results are appended, and a new one is added when the list
     * holds no UserInfo at all. A null response only resets the spinner and the loading flag.
     */
    private fun searchMember(name: String) {
        coterieViewModel.searchUsers(identifier, page = pageIndex, perPage = "100", name = name, tid = tid, onSuccess = { response: AllUserResponse? ->
            if (response != null) {
                pageIndex++
                autoLoadMore = response.meta.more
                // 隐藏空数据显示
                adapter.list.filterIsInstance<Empty>().toMutableList().let {
                    adapter.removeItems(it)
                }
                adapter.loadData(response.members)
                val items = adapter.list.filterIsInstance<UserInfo>()
                if (items.isEmpty()) {
                    adapter.loadData(Empty(R.drawable.icon_empty_search, this@CoterieUserListActivity.string(R.string.empty_search)))
                }
            }
            refresh.isRefreshing = false
            isLoadingPage = false
        }
        )
    }

    /**
     * 构建排序标题列表
     */
    private fun buildSortTitles(): List<String> {
        // Same titles, in the same order, as groupByActiveTime uses.
        val titleList = ArrayList<String>()
        titleList.add(string(R.string.in_week))
        titleList.add(string(R.string.out_week))
        titleList.add(string(R.string.out_month))
        titleList.add(string(R.string.out_3month))
        titleList.add(string(R.string.out_6month))
        titleList.add(string(R.string.out_year))
        titleList.add(string(R.string.out_2year))
        titleList.add(string(R.string.out_3year))
        return titleList
    }

    /**
     * 重试
     */
    override fun onRetryClick() {
        // Retries whichever path produced the list: search when a keyword is set, otherwise the
        // next page of the member list.
        isLoadingPage = true
        if (searchKeyword.isBlank()) {
            loadPageUser(isFirstRefresh = false)
        } else {
            searchMember(searchKeyword)
        }
    }

    /**
     * Clearing the search box returns to the full, freshly loaded member list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEmptyEvent(event: SearchKeyEmptyEvent) {
        Log.d("MyEventBus", "${javaClass.name} SearchKeyWordEmptyEvent $event")
        reloadData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun searchKeyWordEvent(event: SearchKeyWordEvent) {
        Log.d("MyEventBus", "${javaClass.name} SearchKeyWordEvent ${event.word()}")
        // Keeps only the first row, the search box added on the first page, so results replace the
        // previous list; paging restarts at page 1.
        adapter.removeDataFromIndex(1)
        pageIndex = 1
        autoLoadMore = true
        items.clear()
        searchKeyword = event.word()
        searchMember(event.word())
    }

    /**
     * Drops every card whose id matches the removed user, without reloading from the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userRemoveEvent(event: UserRemoveEvent) {
        Log.d("MyEventBus", "${javaClass.name} UserRemoveEvent $event")
        adapter.list.filterIsInstance<UserInfo>().filter { it.id == event.userInfo.id }.forEach {
            adapter.removeData(it)
        }
    }

    /**
     * Decides by the row's displayed text: join_space_request first checks the dispose_application
     * permission and opens the request screen in its callback, while not_replenish opens the
     * expired-user list.
     */
    class MemberActionListener(val activity: CoterieUserListActivity) : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {

            val text = (view.tag as IconRight).text
            if (text == activity.string(R.string.join_space_request)) {
                val viewModel: PermissionsViewModel = ViewModelProviders.of(activity,
                        PermissionsViewModel.PermissionsViewModelFactory()).get(PermissionsViewModel::class.java)
                viewModel.requestPermission(activity.identifier, permission = Permissions.dispose_application.name) {
                    JoinRequestActivity.start(activity, activity.identifier)
                }
            } else if (text == activity.string(R.string.not_replenish)) {
                ExpiredUserListActivity.start(activity, activity.identifier);
            }
        }
    }

    /**
     * A role change can move users between groups and headers, so the whole list is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setCoAdminEvent(event: SetCoAdminEvent) {
        reloadData()
    }

    /**
     * Updates the badge on the first icon row in the list, which is the join-request row when it
     * is shown, and redraws only that row; a null count shows "0".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun joinSpaceEvent(event: BadgeCount) {
        Log.d("MyEventBus", "${javaClass.name} JoinSpaceEvent $event")

        adapter.list.filterIsInstance<IconRight>()
                .firstOrNull()?.let {
                    if (event.count != null) {
                        it.badge = event.count.toString()
                    } else {
                        it.badge = "0"
                    }
                    val indexOfFirst = adapter.list.indexOf(it)
                    adapter.notifyItemChanged(indexOfFirst)

                }
    }

    /**
     * Reverse slide matching the transition used in start().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}

/*
 * Lets the user pick one member of a coterie or chat and hands it back as a UserInfo extra with
 * RESULT_OK to whoever started this screen for a result. The companion start methods pack a
 * Coterie, a type code and an optional ViewConversation into the Intent. onCreate rejects a
 * missing Coterie, may show an "all" row, registers the adapter rows, and wires search before
 * loading the first page. Member pages pass through handleResponse into appendGroupedMembers,
 * which inserts role section titles, or, once a keyword is set, into appendFilteredMembers.
 * pageIndex, isLoadingPage and keyword are shared by the initial load, the search stream and
 * retry.
 */
package com.renrorel.german.ui.common

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import com.renrorel.german.R
import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.glideThumb as loadThumb
import com.renrorel.german.extension.getTextChangedObservable as textChanges
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.model.MemberSortTitle
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.ioToMainTransformer as applySchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.MemberRequest
import com.renrorel.german.network.req.MemberSearchRequest
import com.renrorel.german.network.autoDispose as track
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ActivityCleaner
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as toast
import com.renrorel.german.widget.card.LoadingCard
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.renrorel.german.widget.card.UserCardViewHolder
import com.renrorel.german.widget.glide.GlideLoader
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_coterie_user_at_list.*
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.werb.glideman.CircleBorderWithPaddingTransformation
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AtUserActivity : AppBaseActivity() {
    /**
     * Set in onCreate only after the extra passes the Coterie type check; if the check fails, the
     * activity finishes before anything reads it.
     */
    private var coterie: Coterie? = null
    private val adapter: MoreAdapter = MoreAdapter()
    /**
     * Written inside the search transformer from the typed text, after trimLeadingNewlineAndChar
     * with "\n". Its emptiness decides whether results are grouped by role or shown as a flat
     * filtered list.
     */
    private var keyword = ""

    /**
     * Scratch buffer for one grouped page. appendGroupedMembers clears it, addMembersByRole fills
     * it, and it is then handed to adapter.loadData.
     */
    private var items: MutableList<Any> = mutableListOf()
    /**
     * Read from the "tid" extra. It is null when the extra is absent or is not a ViewConversation,
     * and in that case coterie member endpoints are used instead of chat ones.
     */
    private val conversation by lazy {
        intent?.getSerializableExtra("tid") as? ViewConversation
    }

    companion object {
        /**
         * Returns the companion itself, so Launcher.start(...) and start(...) are the same call.
         */
        val Launcher: Companion get() = this
        /**
         * The coterie is only added when it is non-null, but onCreate finishes with an error toast
         * without one. The type is compared with RequestCodes.atAll, and the conversation is
         * always put, even when null.
         */
        fun start(activity: Activity, requestCode: Int, coterie: Coterie? = null, type: Int = RequestCodes.normal, conversation: ViewConversation? = null) {
            val intent = Intent(activity, AtUserActivity::class.java)
            if (coterie != null) {
                intent.putExtra(KeyConstants.data, coterie)
            }
            intent.putExtra(KeyConstants.type, type)
            intent.putExtra("tid", conversation)
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }

        /**
         * Returns silently when the fragment has no activity. The result is routed back to the
         * fragment through startActivityFromFragment.
         */
        fun start(fragment: Fragment, requestCode: Int, coterie: Coterie? = null, type: Int = RequestCodes.normal, conversation: ViewConversation? = null) {
            val activity = fragment.activity ?: return
            val intent = Intent(activity, AtUserActivity::class.java)
            if (coterie != null) {
                intent.putExtra(KeyConstants.data, coterie)
            }
            intent.putExtra(KeyConstants.type, type)
            intent.putExtra("tid", conversation)
            activity.startActivityFromFragment(fragment, intent, requestCode)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_user_at_list)

        applyStatusBarPadding(layout)

        // A missing or wrongly typed extra shows the error_state toast and finishes, so no other
        // setup runs.
        val coterie = intent.getSerializableExtra(KeyConstants.data)
        if (coterie !is Coterie) {
            showToast(string(R.string.error_state))
            finish()
            return
        }
        this.coterie = coterie

        initSearchViews()

        // The "all" row is shown only for the atAll type; any other type, or none (default -1),
        // hides it.
        if (intent.getIntExtra(KeyConstants.type, -1) == RequestCodes.atAll) {
            atAllLayout.visibility = View.VISIBLE
            // The avatar border uses the coterie theme color and falls back to black_text_0 when
            // there is no theme color.
            val color = this.coterie?.theme_color?.color() ?: color(R.color.black_text_0)
            val colorLevel1 = color(R.color.colorCardBgLevel1)
            val avatarBorderStyle = CircleBorderWithPaddingTransformation(2f, color, 2f, colorLevel1)
            // Without an icon url, the string from ImageUrlUtils.ossResizeSuffixForView(avatar) is
            // loaded instead.
            GlideLoader.select(avatar).load(this.coterie?.icon?.url
                    ?: "${ImageUrlUtils.ossResizeSuffixForView(avatar)}").thumbnail(loadThumb(avatarBorderStyle)).transform(avatarBorderStyle).into(avatar)
            name.text = string(R.string.all)

            atAllLayout.setOnClickListener {
                val coterieDetail = CoterieDetailCache.getDetail(this.coterie?.identifier
                        ?: "")
                // Nothing happens when the cached detail, its me entry or its role is missing.
                if (coterieDetail != null && coterieDetail.me != null && coterieDetail.me!!.role != null) {
                    // Only admin and co_admin may mention everyone. They return a UserInfo whose
                    // id is AtType.ALL.name, while any other role gets the all_waring toast and
                    // stays on this screen.
                    if (coterieDetail.me!!.role == UserRole.admin || coterieDetail.me!!.role == UserRole.co_admin) {
                        val intent = Intent()
                        val userInfo = UserInfo().apply {
                            id = AtType.ALL.name
                            nickname = string(R.string.all)
                        }
                        intent.putExtra(KeyConstants.data, userInfo)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        toast(string(R.string.all_waring))
                    }
                }


            }
        } else {
            atAllLayout.visibility = View.GONE

        }

        adapter.run {

            userSoleRegister()

            register(RegisterItem(R.layout.layout_coterie_setting_title, SettingItemTitleViewHolder::class.java, injectValue = mapOf("identifier" to (coterie?.identifier
                    ?: ""))))

            register(LoadingCard::class.java)

            val callback = object : MoreClickListener() {
                // Only UserInfo rows produce a result; taps on titles, loading cards or Empty rows
                // are ignored.
                override fun onItemClick(view: View, position: Int) {
                    val user = adapter.list[position]
                    if (user is UserInfo) {
                        val intent = Intent()
                        intent.putExtra(KeyConstants.data, user)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }

            register(RegisterItem(R.layout.layout_user, UserCardViewHolder::class.java, callback, injectValue = mapOf("identifier" to (coterie?.identifier
                    ?: ""))))

            adapter.attachTo(recyclerView)
        }
        // Pull-to-refresh stays off; refresh is only driven as a spinner through isRefreshing.
        refresh.isEnabled = false

        val rootView: ViewGroup = findViewById(android.R.id.content)
        val mainView: View = rootView.getChildAt(0)

        //软键盘弹出时才显示搜索框光标
        mainView.viewTreeObserver.addOnGlobalLayoutListener {
            // Compares the full root height with the visible frame to infer the keyboard. For
            // example, with a 2000 px root and a 1200 px visible frame, the difference of 800 px
            // exceeds 100 dp (300 px at density 3), so the cursor is shown.
            val r = Rect()
            mainView.getWindowVisibleDisplayFrame(r)
            val screenHeight = mainView.rootView.height
            val heightDiff = screenHeight - r.height()

            searchEdit.isCursorVisible = heightDiff > this.dp2px(100f)
        }

        // Search is wired before the first load runs.
        setupSearch()
        loadInitialData()
    }

    private fun initSearchViews() {



        val coterie = this.coterie
        if (coterie != null) {
            coterie.theme_color?.run {
                refresh.setColorSchemeColors(this.color())
            }
            // Clearing sends an empty string through the text stream, which reloads the full
            // grouped list. Empty text is left alone so no extra reload fires.
            clear.setOnClickListener {
                if (!searchEdit.text.isNullOrEmpty()) {
                    searchEdit.setText("")
                }
            }
        }

        // Finishes without setting a result.
        cancel.setOnClickListener {
            finish()
        }


    }

    private fun setupSearch() {
        searchEdit.isCursorVisible = false
        recyclerView.addOnScrollListener(loadMoreListener)
        // Returning isRefreshing consumes touches on the list while the spinner is showing.
        recyclerView.setOnTouchListener { v, event ->
            refresh.isRefreshing
        }

        // Every text change first empties the adapter and resets pageIndex to 1 and isLoadingPage.
        // This happens on the main thread before the transformer reads pageIndex. Errors are
        // swallowed by the empty error lambda.
        searchEdit.textChanges()
                .doOnNext {
                    adapter.removeAllData()
                    isLoadingPage = true
                    pageIndex = 1
                    clear.visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
                }
                .compose(createSearchTransformer())
                .subscribe({
                    if (keyword.isEmpty()) {
                        appendGroupedMembers(it)
                    } else {
                        appendFilteredMembers(it)
                    }
                }, {})
                .track(this)
    }

    private fun loadInitialData() {
        // Does nothing without a coterie identifier.
        val target = this.coterie?.identifier ?: return
        val isSupportedChat = isSupportedChat(conversation)
        // Supported chats fetch chat members in one request. Otherwise the coterie members are
        // paged from pageIndex in batches of 100.
        val request = if (isSupportedChat) {
            MemberRequest.chatMembers(target, conversation?.id)
        } else {
            MemberRequest.coterieMembers(target, pageIndex, keyword = null, limit = "100", tid = conversation?.id)
        }

        val filterTransformer = handleResponse<AllUserResponse>(target)

        // The spinner shows from subscription until the request ends, whether it succeeds or
        // fails.
        request.compose(applySchedulers()).doOnSubscribe {
            refresh.isRefreshing = true
        }.doFinally {
            refresh.isRefreshing = false
        }.compose(filterTransformer)
                .subscribe(this::appendGroupedMembers, {})
                .track(this)
    }

    //region Rx>

    private fun createSearchTransformer(): ObservableTransformer<String, AllUserResponse> {
        return object : ObservableTransformer<String, AllUserResponse> {
            override fun apply(upstream: Observable<String>): Observable<AllUserResponse> {
                // switchMap drops the in-flight request for earlier text, so only the latest
                // keystroke's response reaches the list. Requests are built on the io scheduler
                // and results come back on the main thread.
                return upstream.subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io())
                        .switchMap { key: String ->
                            keyword = ImageUrlUtils.trimLeadingNewlineAndChar(key, "\n")
                            var request: Observable<retrofit2.Response<AllUserResponse>>? = null
                            //关键字为空时加载全部成员，否则按关键字搜索
                            if (key.isEmpty()) {
                                val identifier = coterie?.identifier
                                if (identifier != null) {
                                    // For supported chats both branches fetch the whole chat
                                    // member list; the keyword is applied locally in
                                    // appendFilteredMembers.
                                    request = if (isSupportedChat(conversation)) {
                                        MemberRequest.chatMembers(identifier, conversation?.id)
                                    } else {
                                        MemberRequest.coterieMembers(identifier, pageIndex, keyword = null, limit = "100", tid = conversation?.id)
                                    }
                                }
                            } else {
                                val identifier = coterie?.identifier
                                if (identifier != null) {
                                    request = if (isSupportedChat(conversation)) {
                                        MemberRequest.chatMembers(identifier, conversation?.id)
                                    } else {
                                        MemberSearchRequest.search(identifier, pageIndex.toString(), "100", keyword, conversation?.id)
                                    }
                                }
                            }
                            // A failed request completes as empty instead of erroring, so the text
                            // stream keeps accepting keystrokes. The failed keystroke simply shows
                            // nothing new.
                            request?.compose(handleResponse<AllUserResponse>())
                                    ?.onErrorResumeNext(Observable.empty<AllUserResponse>())
                        }
                        .observeOn(AndroidSchedulers.mainThread())
            }
        }
    }

    //endregion

    private fun isSupportedChat(conversation: ViewConversation?): Boolean {
        // True only for the private, vip and public chat types; a null conversation or any other
        // type uses coterie endpoints.
        return conversation != null && (conversation.chat_type == "private" || conversation.chat_type == "vip" || conversation.chat_type == "public")
    }

    private fun appendFilteredMembers(response: AllUserResponse?) {
        if (response == null) return
        pageIndex += 1
        // meta.more is copied into isLoadingPage. pageIndex has already advanced for the next
        // page.
        isLoadingPage = response.meta.more
        if (isSupportedChat(conversation)) {
            // For chats the filter uses String.contains on nickname, which is case-sensitive.
            adapter.loadData(response.members.filter {
                it.nickname.contains(keyword)
            })
        } else {
            adapter.loadData(response.members)
        }
        // itemCount covers earlier pages too, so the empty placeholder appears only when the whole
        // list is empty.
        if (adapter.itemCount == 0) {
            adapter.loadData(Empty(R.drawable.icon_empty_search, string(R.string.empty_search)))
        }
    }

    private fun appendGroupedMembers(response: AllUserResponse?) {
        if (response == null) return

        isLoadingPage = response.meta.more

        items.clear()

        // The first page replaces whatever the adapter held; later pages append.
        if (pageIndex == 1) {
            adapter.removeAllNotRefresh()
        }

        //列表为空时，先显示管理员和联合管理员标题
        if (adapter.itemCount == 0 && response.members.isNotEmpty()) {
            items.add(0, MemberSortTitle(string(R.string.admin_and_co_admin)))
        }

        if (response.members.isNotEmpty()) {
            addMembersByRole(response)
        }

        adapter.loadData(items)
        if (adapter.itemCount == 0) {
            adapter.loadData(Empty(R.drawable.icon_empty_search, string(R.string.empty_search)))
        }

        // Incremented last because addMembersByRole tests pageIndex == 1.
        pageIndex += 1

    }

    /**
     * Section titles depend only on the first and last members of the page, so the page is
     * expected to be ordered by role.
     */
    private fun addMembersByRole(response: AllUserResponse) {
        val first = response.members.first()
        val last = response.members.last()


        // A page 1 holding a single member is added as it is.
        if (pageIndex == 1 && first == last && response.members.size == 1) {
            items.addAll(response.members)
        } else if (first.role != last.role) {
            // 本页数据中有不同级别的角色
            if (last.role == UserRole.member) {

                //添加非群成员
                items.addAll(response.members.filter { user ->
                    user.role != UserRole.member
                })
                //添加成员标题
                items.add(items.size, MemberSortTitle(string(R.string.member)))
                //添加群成员
                items.addAll(response.members.filter { user ->
                    user.role == UserRole.member
                })
            } else {
                // 本页都是非群成员
                items.addAll(response.members)
            }
        } else if (first.role == last.role && first.role == UserRole.member) {
            // Example: page 1 ends with an admin and page 2 is [member E, member F], so a member
            // title is put before E. If page 1 already ended with a member, no title is added.
            if (adapter.itemCount > 0) {
                val lastItem = adapter.getData(adapter.itemCount - 1)
                //前一页中有管理员，需要显示群成员标题
                if (lastItem is UserInfo && lastItem.role != UserRole.member) {
                    items.add(0, MemberSortTitle(string(R.string.member)))
                }
            }

            //全部是群成员
            items.addAll(response.members)

        }
    }


    /**
     * Re-runs the current keyword once through the same transformer, with setLoading around it.
     * pageIndex and the adapter are not reset first, so results append after the current items.
     */
    override fun onRetryClick() {
        val originKeyword = keyword
        setLoading(true)
        Observable.just(originKeyword).compose(createSearchTransformer())
                .doFinally {
                    setLoading(false)
                }
                .subscribe({
                    if (keyword.isEmpty()) {
                        appendGroupedMembers(it)
                    } else {
                        appendFilteredMembers(it)
                    }
                }, {})
                .track(this)

    }

    /**
     * Every exit, including returning a result and cancel, plays the reverse slide animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityCleaner.release(application)
    }

    /**
     * The status bar inset is instead handled by applyStatusBarPadding(layout) in onCreate.
     */
    override fun fitsSystemWindows(): Boolean = false

    override fun isLightStatusBar(): Boolean = true


}

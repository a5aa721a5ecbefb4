/*
 * Shows a member's profile inside a coterie chosen by the "identifier" extra: either that member's
 * topics and check-in notes, or, when the isMyFavorite extra is set, the liked and favorite lists.
 * onCreate takes the user from the intent, or else the cached coterie's own member. It then
 * requests the check-in activity and the page permissions. The permission request's doFinally
 * calls onRefresh, which binds the cached user to the header card and then fetches the server copy
 * through loadMemberInfo, whose result updateUserInfo uses to rebuild the pager tabs. Ban and
 * co-admin EventBus events rebind the header card, and every bind applies the same role override
 * based on userRole.
 */
package com.renrorel.german.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.withAlpha
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.network.req.UserReq
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.viewmodel.ParseVideoViewModel as ParseViewModel
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.ui.home.coterie.setting.UserInfoEvent
import com.renrorel.german.ui.home.coterie.setting.viewmodel.GiveVipViewModel
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.me.UserFavoriteFragment
import com.renrorel.german.ui.me.UserLikeFragment
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.widget.card.MemberCardHolder
import kotlinx.android.synthetic.main.activity_user_profile.*
import kotlinx.coroutines.launch
import org.android.spdy.spduLog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.abs
import com.renrorel.german.ui.common.PlaceholderHolder as BannUserEvent

/**
 * The activity listens to its own app bar, which setupViews registers it on, so collapsing drives
 * the toolbar fade in onOffsetChanged.
 */
class ProfileActivity : AppBaseActivity(), AppBarLayout.OnOffsetChangedListener {

    //是否展示我的点赞与收藏
    private val isMyFavorite: Boolean by lazy { intent?.getBooleanExtra("isMyFavorite", false) ?: false }
    /**
     * Used only by bannedEvent to refetch the member.
     */
    private val userViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }
    /**
     * Falls back to "" when the extra is absent; every cache lookup and request on this page is
     * keyed by this value.
     */
    private val identifier by lazy { intent?.getStringExtra("identifier") ?: "" }
    /**
     * Resolved from SingleCoterieCache on first access; when the cache has no entry it is null, so
     * theme colours are skipped and bannedEvent does nothing.
     */
    private val coterie: Coterie? by lazy { SingleCoterieCache.getCoterie(identifier)?.space }
    private var userInfo: UserInfo? = null // 当前用户页面的用户
    private val partition: Partition? by lazy { intent?.getSerializableExtra(KeyConstants.KEY_PARTITION) as? Partition }
    /**
     * Read once in onCreate from the first user, before any override, so later rebinds always
     * compare against the opening role.
     */
    private var userRole: UserRole? = null // 当前用户的角色
    private lateinit var coterieViewModel: GiveVipViewModel
    /**
     * The same fragment instances are reused on every pager rebuild; updateUserInfo replaces their
     * arguments each time.
     */
    private val profileTopicFragment by lazy { ProfileTopicFragment() }
    private val profilePunchFragment by lazy { ProfilePunchFragment() }
    /**
     * Receives only the identifier, unlike the topic and punch fragments, which also get the user
     * and partition.
     */
    private val userFavoriteFragment by lazy {
        val fragment = UserFavoriteFragment()
        val args = Bundle()
        with(args) {
            putString("identifier", identifier)
        }
        fragment.arguments = args
        return@lazy fragment
    }

    private val userLikeFragment by lazy {
        val fragment = UserLikeFragment()
        val args = Bundle()
        with(args) {
            putString("identifier", identifier)
        }
        fragment.arguments = args
        return@lazy fragment
    }
    /**
     * Running total of -dy reported through onScrolledBy.
     */
    private var scrollOffset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        this.applyStatusBarHeight(statusBar1)
        this.applyStatusBarHeight(statusBar2)

        EventBus.getDefault().post(FloatWindowCloseArgs(this.toString(), false))
        // 获取之前 intent 中传过来的 user 实体
        userInfo = intent.getSerializableExtra("user") as? UserInfo ?:
                SingleCoterieCache.getCoterie(identifier)?.me

        // 获取当前用户的角色
        userRole = userInfo?.role

        // 设置基本信息
        setupViews()
        // 设置下拉刷新
        refresh.setOnRefreshListener { onRefresh() }
        // 请求打卡活动
        PunchReq.requestActivity(identifier, partition?.id)
            .compose(RxTransformers.defaultTransformer())
            .compose(RxTransformers.handleResponse(identifier, true, false))
            .subscribe({
                // On success the cached coterie is flagged as having a check-in activity; errors
                // go to an empty handler and are dropped.
                SingleCoterieCache.getCoterie(identifier)?.apply {
                    check_in_activity = true
                }
            }, {}).also { RxTransformers.bindToActivityLifecycle(it, this) }

        // 检查主页权限
        RxTransformers.applySchedulers(CoterieReq.checkPermission(identifier, permissions = Permissions.forPage("profile")))
            .compose(RxTransformers.handleResponse(identifier))
            .doFinally { onRefresh() }
            .subscribe({
                // On success the returned permissions are written into the cached coterie,
                // persisted with saveCoterieDetail, and copied to the companion's sharedList.
                // doFinally calls onRefresh whether this succeeds or fails, so the first member
                // load waits for this request.
                SingleCoterieCache.getCoterie(identifier)?.apply {
                    permissions = it.permissions.toMutableList()
                    FeedCoterieCacheWriter.saveCoterieDetail(identifier, this)
                    // sharedList lives in the companion, so it outlasts this instance and is
                    // shared by all of them.
                    sharedList = it.permissions.toMutableList()
                }
            }, {}).also { RxTransformers.bindToActivityLifecycle(it, this) }

        initViewModels()
    }

    // 初始化 ViewModels 和 LiveData 观察者
    private fun initViewModels() {
        coterieViewModel = ViewModelProviders.of(this, GiveVipViewModel.GiveVipViewModelFactory()).get(
            GiveVipViewModel::class.java)

        val parseVideoViewModel: ParseViewModel =
            ViewModelProvider(this).get(ParseViewModel::class.java)
        // Each error is reset to null after the toast, because LiveData keeps its last value and
        // would show the toast again when re-observed, for example after a rotation.
        parseVideoViewModel.parseError.observe(this, androidx.lifecycle.Observer {
            if (it != null) {
                ToastUtils.show(string(this, R.string.video_play_failed))
                parseVideoViewModel.parseError.value = null
            }
        })
        parseVideoViewModel.parseResult.observe(this, androidx.lifecycle.Observer {
            if (it != null) {
                // The result is a pair of the space and the parsed video response; its headers,
                // URL and cover fill an AttachmentVideo for the full-screen player.
                val (space, videoUrlResponse) = it
                val attachmentVideo = AttachmentVideo().apply {
                    headers = videoUrlResponse.headers
                    url = videoUrlResponse.videoUrl
                    cover_url = videoUrlResponse.cover
                }
                VideoFullActivity.start(
                    this,
                    space,
                    videoUrlResponse.videoUrl,
                    VideoFullActivity.videoType,
                    attachmentVideo
                )
                // Cleared for the same reason as parseError, so a re-observe does not launch the
                // player twice.
                parseVideoViewModel.parseResult.value = null
            }
        })
    }

    /**
     * Binds whatever user is already held at once, so the header is not empty while loadMemberInfo
     * fetches the fresh copy.
     */
    private fun onRefresh() {
        pageIndex = 1
        isAutoLoadMore = false

        // This mutates the held user in place. Admin and co_admin roles are kept; otherwise a
        // userRole of partition_admin wins. For example, a member opened by a partition_admin is
        // shown as partition_admin, while a co_admin stays co_admin.
        userInfo?.apply {
            // 若该用户不是管理员或副管理员，且当前角色为分区管理员，则显示为分区管理员
            role = if (role == UserRole.admin || role == UserRole.co_admin) role
            else if (userRole == UserRole.partition_admin) userRole
            else role

            if (isMyFavorite) midTitle.text = string(this@ProfileActivity, R.string.me_like_and_favorite)
            // 设置用户信息
            else midTitle.text = nickname

            // ban_end_ts is cleared and the activity's partition is attached to this local copy
            // before binding; the server copy from loadMemberInfo later replaces it.
            ban_end_ts = null
            partition = this@ProfileActivity.partition

            // The bind runs in a coroutine tied to the activity's lifecycle scope, unlike the
            // direct bindData calls elsewhere.
            lifecycleScope.launch {
                MemberCardHolder(profileTopUserInfoLayout).apply {
                    coterieId = identifier
                }.bindData(this@apply)
            }
        }

        // 加载用户信息
        loadMemberInfo()
    }

    /**
     * The refresh spinner stops 400 px down and takes the coterie's theme colour only when the
     * cached coterie has one.
     */
    private fun setupViews() {
        // 设置SwipeRefreshLayout的刷新距离
        refresh.setProgressViewEndTarget(false, 400)
        coterie?.apply {
            theme_color?.let {
                refresh.setColorSchemeColors(it.color())
            }
        }

        ivBack.setOnClickListener { finish() }
        appBarLayout.addOnOffsetChangedListener(this)
    }

    // 加载用户信息
    private fun loadMemberInfo() {
        // Without a user id no request is made and the spinner is stopped at once; otherwise
        // doFinally stops it after success or failure, and errors are otherwise ignored.
        userInfo?.id?.let { userId ->
            UserReq.memberInfo(identifier, userId)
                .compose(RxTransformers.defaultTransformer())
                .compose(RxTransformers.handleResponse(identifier))
                .doFinally { refresh.isRefreshing = false }
                .subscribe({ updateUserInfo(it) }, {}).also {
                    RxTransformers.bindToActivityLifecycle(it, this)
                }
        } ?: run { refresh.isRefreshing = false }
    }

    /**
     * Replaces the held user with the server copy, reapplies the role override, rebinds the header
     * card and rebuilds the pager.
     */
    private fun updateUserInfo(user: UserInfo) {
        userInfo = user
        // 若该用户不是管理员或副管理员，且当前角色为分区管理员，则显示为分区管理员
        userInfo?.apply {
            role = if (role == UserRole.admin || role == UserRole.co_admin) role
            else if (userRole == UserRole.partition_admin) userRole
            else role
            partition = this@ProfileActivity.partition
        }

        MemberCardHolder(profileTopUserInfoLayout).apply {
            coterieId = identifier
        }.bindData(user)

        if (isMyFavorite) {
            // The selected tab is read before the adapter is replaced and restored afterwards; for
            // example, a user viewing the second tab stays on index 1 after a refresh.
            val currentPosition = tabLayout.currentTab

            coterie?.theme_color?.also {
                tabLayout.setTextSelectColor(it.color())
                tabLayout.setIndicatorColor(it.color())
            }
            val mTitles: MutableList<String> = mutableListOf(
                string(this@ProfileActivity, R.string.my_liked),
                string(this@ProfileActivity, R.string.my_favorite))
            val fragments = mutableListOf<Fragment>(
                userLikeFragment,
                userFavoriteFragment
            )

            viewPager.adapter = TabPagerAdapter(fragments, mTitles, supportFragmentManager)
            tabLayout.setViewPager(viewPager)

            viewPager.currentItem = currentPosition
        } else {
            // Two tabs appear only when the member has at least one check-in note; with zero notes
            // only the topic fragment is shown and the tab strip is hidden.
            if (user.check_in_notes_count > 0) {
                val currentPosition = tabLayout.currentTab

                coterie?.theme_color?.also {
                    tabLayout.setTextSelectColor(it.color())
                    tabLayout.setIndicatorColor(it.color())
                }
                // Each title is "label count", and the count after the first space is restyled
                // below.
                val mTitles: MutableList<String> = listOf(
                    "${string(this@ProfileActivity, R.string.topic)} ${user.topics_count}",
                    "${string(this@ProfileActivity, R.string.editor_punch_note)} ${user.check_in_notes_count}"
                ).toMutableList()
                val fragments = mutableListOf<Fragment>(
                    profileTopicFragment.apply {
                        val args = Bundle()
                        args.putString(KeyConstants.KEY_IDENTIFIER, identifier)
                        args.putSerializable(KeyConstants.KEY_USER, userInfo)
                        args.putSerializable(KeyConstants.KEY_PARTITION, partition)
                        arguments = args
                    },
                    profilePunchFragment.apply {
                        val args = Bundle()
                        args.putString(KeyConstants.KEY_IDENTIFIER, identifier)
                        args.putSerializable(KeyConstants.KEY_USER, userInfo)
                        args.putSerializable(KeyConstants.KEY_PARTITION, partition)
                        arguments = args
                    }
                )

                viewPager.adapter = TabPagerAdapter(fragments, mTitles, supportFragmentManager)
                tabLayout.setViewPager(viewPager)

                // 数量部分使用小号字体
                mTitles.forEachIndexed { index, item ->
                    val title = tabLayout.getTitleView(index)
                    val spannableString = SpannableString(item)
                    val textSize = dp2px(this@ProfileActivity, 12f)
                    // The span runs from after the first space to the end; for "Topic 12"
                    // indexOf(" ") is 5, so characters 6 to 8, the "12", are drawn at 12 dp.
                    spannableString.setSpan(AbsoluteSizeSpan(textSize), item.indexOf(" ") + 1, item.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    title.text = spannableString
                }

                viewPager.currentItem = currentPosition
            } else {
                // Hiding the strip leaves a single page; bannedEvent relies on tabCount to tell
                // this layout from the two-tab one.
                tabLayout.visibility = View.GONE
                val fragments = mutableListOf<Fragment>(
                    profileTopicFragment.apply {
                        val args = Bundle()
                        args.putString(KeyConstants.KEY_IDENTIFIER, identifier)
                        args.putSerializable(KeyConstants.KEY_USER, userInfo)
                        args.putSerializable(KeyConstants.KEY_PARTITION, partition)
                        arguments = args
                    }
                )

                // A single empty title matches the one fragment, since the strip is hidden anyway.
                viewPager.adapter = TabPagerAdapter(fragments, mutableListOf(""), supportFragmentManager)
            }
        }
    }

    /**
     * Forwards every result to each fragment held directly by the support FragmentManager; nested
     * child fragments are not reached by this loop.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager?.also { mgr ->
            mgr.fragments?.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }
    }

    /**
     * rate is |offset| / totalScrollRange, 0 when expanded and 1 when collapsed; with a range of
     * 300 and an offset of -150 the rate is 0.5, the toolbar alpha is 127 and the title is half
     * visible.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        spduLog.Logd("aaa", "verticalOffset=$verticalOffset")
        val offset = abs(verticalOffset)
        appBarLayout?.let {
            val max = it.totalScrollRange
            val rate = offset.toFloat() / max.toFloat()

            toolbar.setBackgroundColor(
                this.color(
                    R.color.colorToolBarBg
                ).withAlpha((255 * (rate)).toInt()))
            midTitle.alpha = rate
            // Pull-to-refresh is allowed only when the app bar is fully expanded, so a downward
            // drag while collapsed expands the bar instead of refreshing.
            refresh.isEnabled = verticalOffset == 0
        }
    }

    /**
     * Needs both a cached coterie and a held user id; the refetched member replaces userInfo, gets
     * the role override and is rebound to the header card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bannedEvent(event: BannUserEvent) {
        Log.d("MyEventBus", javaClass.name + " BannUserEvent " + event)
        coterie?.identifier?.let { identifier ->
            userInfo?.id?.let { id ->
                userViewModel.loadMemberInfo(identifier, id) {
                    this.userInfo = it
                    this.userInfo?.apply {
                        role = if (role == UserRole.admin || role == UserRole.co_admin) role
                        else if (userRole == UserRole.partition_admin) userRole
                        else role
                        partition = this@ProfileActivity.partition
                    }
                    val holder = MemberCardHolder(profileTopUserInfoLayout).apply {
                        coterieId = this@ProfileActivity.identifier
                    }
                    holder.bindData(it)
                    // Only the titles are recomputed with the new counts and restyled the same way
                    // updateUserInfo does; the adapter and fragments are left unchanged.
                    if (tabLayout.tabCount == 2) {
                        val mTitles: MutableList<String> = listOf(
                            "${string(this, R.string.topic)} ${it.topics_count}",
                            "${string(this, R.string.editor_punch_note)} ${it.check_in_notes_count}"
                        ).toMutableList()
                        tabLayout.setViewPager(viewPager)
                        mTitles.forEachIndexed { index, item ->
                            val title = tabLayout.getTitleView(index)
                            val spannableString = SpannableString(item)
                            val textSize = dp2px(this, 12f)
                            spannableString.setSpan(AbsoluteSizeSpan(textSize), item.indexOf(" ") + 1, item.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            title.text = spannableString
                        }
                    }
                }
            }
        }
    }

    //设为或取消副管理员的事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setCoAdmin(event: UserInfoEvent) {
        // Applies the role override to the user carried by the event and rebinds the card; the
        // held userInfo and the tabs are not touched.
        event.userInfo?.apply {
            role = if (role == UserRole.admin || role == UserRole.co_admin) role
            else if (userRole == UserRole.partition_admin) userRole
            else role
            partition = this@ProfileActivity.partition
            MemberCardHolder(profileTopUserInfoLayout).apply {
                coterieId = this@ProfileActivity.identifier
            }.bindData(this)
        }
    }

    override fun onPause() {
        super.onPause()
        com.renrorel.german.widget.event.EventHub.post("html_loading", 0)
    }

    /**
     * Plays the slide-out animation that mirrors the slide-in used by launch.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_not_change,
            R.anim.activity_anim_current_to_right
        )
    }

    override fun onScrolledBy(view: RecyclerView, dx: Int, dy: Int) {
        super.onScrolledBy(view, dx, dy)
        scrollOffset -= dy
    }

    companion object {
        /**
         * Lets callers write ProfileActivity.Launcher.launch(...).
         */
        val Launcher: Companion get() = this
        /**
         * Holds the last permission list from the page check in onCreate.
         */
        var sharedList: List<String> = ArrayList()

        /**
         * The caller must be an AppCompatActivity, because the unchecked cast throws otherwise;
         * nothing starts when redirectToLoginIfNeeded returns true.
         */
        fun launch(activity: Activity, identifier: String, user: UserInfo? = null, p: Partition? = null , isMyFavorite: Boolean = false) {
            if ((activity as AppCompatActivity).redirectToLoginIfNeeded()) return
            val intent = Intent(activity,
                ProfileActivity::class.java)
                .apply {
                    putExtra("user", user)
                    putExtra("identifier", identifier)
                    putExtra("isMyFavorite", isMyFavorite)
                    // The partition extra is put only when present; the reader uses as?, so a
                    // missing extra gives a null partition.
                    if (p != null) {
                        putExtra(KeyConstants.KEY_PARTITION, p)
                    }
                }

            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_not_change)
        }
    }

    override fun isStatusBarColored() = false
    override fun isLightStatusBar() = true
}

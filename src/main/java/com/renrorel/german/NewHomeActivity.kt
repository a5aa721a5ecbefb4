/*
 * Hosts the home screen: a locked side drawer that lists the user's spaces, and a bottom tab bar
 * that pages five navigation graphs between space pages and empty pages. Companion helpers build
 * intents, and the lazy properties near the end read their extras back; onCreate uses one of them,
 * singleCoterieShow, to choose between loading one space through CoterieActionObserver and loading
 * the paged list through subscriberCompleteUI and loadCoteries. View-model LiveData decides when
 * showCoterieTabsNow or showEmptyTabs runs, and EventBus handlers reload or reshape the screen on
 * login, logout, space changes and tab layout events. A long press starts a manual drag that
 * reorders the list on screen, and when the drag ends refreshMovedIds sends the new order to the
 * view model.
 */
package com.renrorel.german

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.renrorel.german.api.persistence.UpdateViewModel as CheckHasPhoneViewModel
import com.renrorel.german.api.persistence.CheckNewVersionViewModel
import com.renrorel.german.api.repository.MessageStore as CheckHasPhoneRepository
import com.renrorel.german.api.repository.UpdateRepository as CheckNewVersionRepository
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.common.permission.PermissionManager
import com.renrorel.german.extension.color as colorOf
import com.renrorel.german.extension.dp2px as dpToPx
import com.renrorel.german.extension.svgDrawable as drawableOf
import com.renrorel.german.extension.formatBadgeCount as formatCount
import com.renrorel.german.extension.formatNumber
import com.renrorel.german.extension.statusBarHeight as getStatusBarHeight
import com.renrorel.german.extension.dealPushIntent
import com.renrorel.german.utils.applyStatusBarDarkIcons as setLightStatusBar
import com.renrorel.german.extension.string as stringOf
import com.renrorel.german.extension.color as toColor
import com.renrorel.german.extension.dp2px as toPx
import com.renrorel.german.extension.dp2pxFloat as toPxFloat
import com.renrorel.german.extension.string as toResString
import com.renrorel.german.extension.isVisibility2 as toggleInvisibility
import com.renrorel.german.extension.isVisibility as toggleVisibility
import com.renrorel.german.im.presentation.business.ConversationConverter
import com.renrorel.german.im.presentation.business.ImSession as ImLoginManager
import com.renrorel.german.im.presentation.dispatch.LoginStatusParams as NImLoginEvent
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.PushNotify
import com.renrorel.german.model.Skip
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.autoDispose as disposeWhenDestroy
import com.renrorel.german.network.viewmodel.SystemViewModel
import com.renrorel.german.store.SessionStore as UserStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.CreateLiveActivity
import com.renrorel.german.ui.home.OpenSelectState as AddBottomTabCourseEvent
import com.renrorel.german.ui.home.DefaultOpenSelectState as AddBottomTabEvent
import com.renrorel.german.ui.home.CoterieHolder as AddSpaceEvent
import com.renrorel.german.ui.home.config.ConfigRepository
import com.renrorel.german.ui.home.config.ConfigViewModel
import com.renrorel.german.ui.home.coterie.feed.CoterieWrapFragmentArgs
import com.renrorel.german.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieUiAction
import com.renrorel.german.ui.home.coterie.feed.viewmodel.CoterieViewModel
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.live.viewModel.accessLive as startLiveChatRoom
import com.renrorel.german.ui.home.coterie.notices.imUnreadCount
import com.renrorel.german.ui.home.coterie.notices.spaceUnreadCount
import com.renrorel.german.ui.home.coterie.setting.CoterieHolder as SpaceDeleteEvent
import com.renrorel.german.ui.home.coterie.setting.UpdateTabColorEvent
import com.renrorel.german.ui.home.creation.CreateInviteActivity
import com.renrorel.german.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.german.ui.home.search.SearchActivity
import com.renrorel.german.ui.im.ImConversationViewModel as ChatListViewModel
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.login.BindPhoneActivity
import com.renrorel.german.ui.login.LoginActivity
import com.renrorel.german.ui.login.LoginSuccessEvent
import com.renrorel.german.ui.login.SessionEvent
import com.renrorel.german.ui.me.MeActivity
import com.renrorel.german.ui.media.audio.AudioPlaybackManager as AudioController
import com.renrorel.german.utils.DefaultIconUtil
import com.renrorel.german.utils.KeyConstants as IntentKeys
import com.renrorel.german.utils.KeyConstants as RouterKeys
import com.renrorel.german.utils.isInternalDeepLink
import com.renrorel.german.utils.hasLogin as isLogin
import com.renrorel.german.utils.isSingleSpaceApp
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logMessage
import com.renrorel.german.utils.onClick as onClicked
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as showToastMessage
import com.renrorel.german.widget.ShadowDrawable
import com.renrorel.german.widget.card.SpaceLoader
import com.renrorel.german.widget.diff.CoterieDiffCallback
import com.renrorel.german.widget.dialog.BindPhoneDialog
import com.bumptech.glide.Glide as GlideApp
import com.renrorel.german.widget.navigation.BottomTabView
import com.renrorel.german.widget.navigation.NavGraph
import com.renrorel.german.widget.navigation.viewpager.NavGraphPagerAdapter as DynamicFragmentPagerAdapter
import com.renrorel.german.widget.navigation.viewpager.NoScrollViewPager
import com.renrorel.german.widget.navigation.viewpager.makeFragmentTag
import com.renrorel.german.widget.navigation.viewpager.setupWithViewPager as setupWithNavGraphs

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.lang.ref.SoftReference
import java.util.ArrayList
import java.util.Collections

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.model.Topic
import com.werb.library.action.MoreClickListener
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.CircleTransformation

class NewHomeActivity : AppBaseActivity() {

    /**
     * Launch helpers. Each one builds an Intent for NewHomeActivity, and the lazy properties of
     * the new instance read its extras back.
     */
    companion object {
        /**
         * Opens the home screen on [coterie], or as it is without one. The other flags are the callers'
         * (preview, login, tab source, "all spaces"); the home screen shows the space the same way for each.
         */
        fun start(
            act: Activity,
            coterie: Coterie? = null,
            previewMode: Boolean = false,
            loginJump: Boolean = false,
            needResetTabSourceIdentifier: Boolean = false,
            goAll: Boolean = false
        ) {
            // With no coterie the launch goes through start2, which marks the intent as a return
            // to home, so loadCoteries then skips the version and config checks.
            if (coterie == null) start2(act) else startWithCoterie(act, coterie)
        }

        /**
         * Opens the home screen on [coterie], on its notification page [tab] when given.
         */
        fun openCoterie(act: Activity, coterie: Coterie?, tab: NewNoticeType? = null, isWaitingApprove: Boolean = false) {
            // singleCoterieShow = true puts the new instance on the single-space path in onCreate,
            // and the tab name comes back through jumpNotifyType.
            startWithCoterie(act, coterie, notifyType = tab, singleCoterieShow = true)
        }


        /**
         * Plain return to home: CLEAR_TOP removes the activities above an existing home instance,
         * and IS_BACK_TO_HOME is read back by isBack.
         */
        fun start2(ctx: Context) {
            val intent = Intent(ctx, NewHomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("IS_BACK_TO_HOME", true)
            ctx.startActivity(intent)
        }

        /**
         * Single-space builds load the space first through launchHomeChecked. Other builds open
         * home at once and finish the caller. A null deepLinkLoginSkip counts as false.
         */
        fun launchHome(act: Activity, intent: Intent? = null, deepLinkLoginSkip: Boolean? = false) {
            if (isSingleSpaceApp()) {
                launchHomeChecked(act, intent, deepLinkLoginSkip)
            } else {
                startWithDeepLink(
                    act,
                    extras = intent?.extras,
                    isDeepLinkLoginSkip = deepLinkLoginSkip ?: false
                )
                act.finish()
            }
        }

        fun launchHomeChecked(act: Activity, intent: Intent? = null, deepLinkLoginSkip: Boolean? = false) {
            // Both callbacks given to SpaceLoader.load finish the caller, but only onResult first
            // opens home with the caller's extras copied over; the key string is passed as it
            // stands.
            SpaceLoader(act).load(
                "sBAKAgj",
                { act.finish() },
                onResult = {
                    startWithDeepLink(
                        act,
                        extras = intent?.extras,
                        isDeepLinkLoginSkip = deepLinkLoginSkip ?: false
                    )
                    act.finish()
                }
            )
        }

        fun startWithDeepLink(activity: Activity, deepLink: String? = null, extras: Bundle? = null, remoteDeepLink: String? = null, deepLinkSpaceLaunch: Boolean = false, isDeepLinkLoginSkip: Boolean? = false) {
            val intent = Intent(activity, NewHomeActivity::class.java)
            // The caller's extras go in first, so the deep-link keys written after them replace
            // any same-named values they carry.
            if (extras != null) {
                intent.putExtras(extras)
            }
            // A null deepLink is stored as a null string; dealDeepLink reads it back as null and
            // skips the space deep-link branch.
            intent.putExtra(RouterKeys.DEEP_LINK, deepLink)
            intent.putExtra(RouterKeys.REMOTE_DEEP_LINK, remoteDeepLink)
            intent.putExtra(RouterKeys.DEEP_LINK_SPACE_LAUNCH, deepLinkSpaceLaunch)
            intent.putExtra(IntentKeys.IS_DEEP_LINK_LOGIN_SKIP, isDeepLinkLoginSkip)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
            // The new screen slides in from the right while the caller moves half a width left;
            // finish() plays the mirror pair.
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

        /** 跳转空间 */
        fun startWithCoterie(
            act: Activity,
            coterie: Coterie? = null,
            notify: Boolean? = null,
            showSucceed: Boolean = false,
            notifyType: NewNoticeType? = null,
            singleCoterieShow: Boolean = false,
            defaultPartitionId: String? = null,
            liveId: String? = null,
            toLiveRoom: Boolean? = false,
            coterieDetailResponse: CoterieDetailResponse? = null,
            extras: Bundle? = null,
            singleTop: Boolean = false,
            isExpired: Boolean = false
        ) {

            // Extras are copied before the named keys, so each explicit argument wins over a
            // same-named value inside extras.
            val intent = Intent(act, NewHomeActivity::class.java)
            if (extras != null) {
                intent.putExtras(extras)
            }
            // With no coterie the identifier extra is an empty string, which is also what the
            // identifier property falls back to.
            intent.putExtra(IntentKeys.ROUTER_COTERIE_IDENTIFIER, coterie?.identifier ?: "")
            intent.putExtra(IntentKeys.ROUTER_COTERIE_ITEM, coterieDetailResponse)
            if (notifyType != null)
                // Written only when a tab is given, so jumpNotifyType stays null otherwise.
                intent.putExtra("jump_notify_page", notifyType.name)
            intent.putExtra("notify", notify)
            intent.putExtra("showSucceed", showSucceed)
            // singleCoterieShow is stored under the same key that startWithDeepLink uses for
            // deepLinkSpaceLaunch, and the singleCoterieShow property reads it back.
            intent.putExtra(RouterKeys.DEEP_LINK_SPACE_LAUNCH, singleCoterieShow)
            intent.putExtra(RouterKeys.DEFAULT_PARTITION_ID, defaultPartitionId)
            intent.putExtra("live_id", liveId)
            intent.putExtra("to_live_room", toLiveRoom)
            intent.putExtra("isExpired", isExpired)
            // CLEAR_TOP is set only in single-space builds; in multi-space builds the intent
            // carries no clear-top flag.
            if (isSingleSpaceApp()) {
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            if (singleTop) {
                // When the existing instance is already on top, SINGLE_TOP delivers the intent to
                // onNewIntent, which runs dealDeepLink on it.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            act.startActivity(intent)
            act.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }

        /**
         * Adapter over a list owned by the caller: the activity passes its own coteries list,
         * edits it in place and then reports the changes, so the adapter never copies it.
         */
        class CoterieAdapter(val coteries: List<Coterie>) : RecyclerView.Adapter<CoterieViewHolder>() {

            /**
             * Null until setOnItemClickListener runs; taps are then ignored and long presses
             * return false, so they are not consumed.
             */
            private var onItemClick: MoreClickListener? = null

            override fun onCreateViewHolder(group: ViewGroup, i: Int): CoterieViewHolder {
                val convertView = LayoutInflater.from(group.context).inflate(R.layout.item_home_slide_coterie, group, false)

                return CoterieViewHolder(convertView)
            }

            fun setOnItemClickListener(onItemClick: MoreClickListener) {
                this.onItemClick = onItemClick
            }

            /**
             * Binds one side-list row: circular icon, faint border ring, selection mark and unread
             * badge, then either the blocked overlay or the expiry and pay state.
             */
            override fun onBindViewHolder(holder: CoterieViewHolder, position: Int) {
                val coterie = coteries[position]

                with(holder.itemView) {

                    // When the space has no icon URL, the fallback model from
                    // DefaultIconUtil.placeholder goes through the same circle-cropping pipeline,
                    // and the placeholder or error image shows while it loads or if it fails.
                    GlideApp.with(findViewById<AppCompatImageView>(R.id.ivCoterieIcon))
                        .applyDefaultRequestOptions(
                            RequestOptions().placeholder(R.drawable.ic_quanzi_placeholder_circle)
                                .error(R.drawable.ic_quanzi_placeholder_circle)
                                .transform(CenterCrop(), CircleTransformation())
                        ).load(coterie.icon?.url
                                ?: "${DefaultIconUtil.placeholder(findViewById<AppCompatImageView>(R.id.ivCoterieIcon))}")
                        .into(findViewById<AppCompatImageView>(R.id.ivCoterieIcon))
                    //绑定边框
                    with(findViewById<AppCompatImageView>(R.id.ivCoterieBorder)) {

                        // A 1 dp oval stroke drawn as the ring's background; the 0.14 alpha keeps
                        // the ring faint over any icon.
                        val shape = GradientDrawable()
                        shape.shape = GradientDrawable.OVAL
                        shape.setStroke(toPx(1f), R.color.color_9FAEBA.toColor())
                        background = shape
                        alpha = 0.14f
                    }
                    findViewById<AppCompatImageView>(R.id.ivSelectIcon).visibility =
                        if (!coterie.isSelected) View.GONE else View.VISIBLE
                    //绑定badgeNumText
                    findViewById<AppCompatTextView>(R.id.tvSlideBadge)
                        .formatNumber(coterie.unRead)

                    // Blocked spaces show the block drawable on the shadow view and skip
                    // bindExpireTips, and with it bindPayState.
                    if (coterie.blocked) {

                        findViewById<AppCompatImageView>(R.id.ivCoterieShadow)
                            .background = context.drawableOf(R.drawable.ic_slide_space_block)
                        findViewById<AppCompatImageView>(R.id.ivCoterieShadow)
                            .toggleVisibility(true)
                    } else {

                        bindExpireTips(holder, coterie)
                    }
                    // tag_coterie is read back in itemClickListener.onItemClick; the layout-id tag
                    // holds the holder so onItemLongClick can hand it to dragHelper.startDrag.
                    holder.itemView.setTag(R.id.tag_coterie, coterie)
                    holder.itemView.setOnClickListener { view ->
                        onItemClick?.onItemClick(view, position)
                    }
                    holder.itemView.setTag(R.layout.item_home_slide_coterie, holder)
                    holder.itemView.setOnLongClickListener { view ->
                        onItemClick?.onItemLongClick(view, position) ?: false
                    }
                }
            }

            /**
             * Pay spaces, matched by comparing kind with the enum name, get a dark oval over the
             * icon plus the pay icon; every other kind hides both. Both branches of bindExpireTips
             * end here, so each non-blocked row sets these views on every bind.
             */
            private fun bindPayState(holder: CoterieViewHolder, coterie: Coterie) {
                if (KindMode.pay.name == coterie.kind) {

                    with(holder.itemView) {
                        with(findViewById<AppCompatImageView>(R.id.ivCoterieShadow)) {
                            val shape = GradientDrawable()
                            shape.shape = GradientDrawable.OVAL
                            shape.setColor(R.color.black_text_53.toColor())
                            background = shape
                        }
                        findViewById<AppCompatImageView>(R.id.ivCoterieShadow)
                            .toggleVisibility(true)
                        findViewById<AppCompatImageView>(R.id.icCoteriePayIcon)
                            .toggleVisibility(true)
                    }
                } else {
                    with(holder.itemView) {

                        findViewById<AppCompatImageView>(R.id.ivCoterieShadow)
                            .toggleVisibility(false)
                        findViewById<AppCompatImageView>(R.id.icCoteriePayIcon)
                            .toggleVisibility(false)
                    }
                }
            }

            /**
             * The tip depends on the user's role in the space. An admin sees the renew tip when
             * expire_inform is set, any other member sees the repay tip when me.expired is set,
             * and with no membership no tip shows. Example: an admin with expired true but
             * expire_inform false gets no tip.
             */
            private fun bindExpireTips(holder: CoterieViewHolder, coterie: Coterie) {
                coterie.me?.let {
                    with(holder.itemView) {
                        if (it.role == UserRole.admin) {
                            if (coterie.expire_inform) {
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .background = GradientDrawable().apply {
                                    // Yellow pill background with 1 dp corners, built again on
                                    // each bind.
                                    cornerRadius = toPxFloat(1f)
                                    setColor(R.color.color_FFC105.toColor())
                                }
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .text = R.string.space_wait_to_renew.toResString()
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .toggleVisibility(true)
                            } else {
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .toggleVisibility(false)
                            }
                        } else {
                            if (it.expired) {
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .background = GradientDrawable()
                                        .apply {
                                    cornerRadius = toPxFloat(1f)
                                    setColor(R.color.color_FFC105.toColor())
                                }
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .text = R.string.space_wait_to_repay.toResString()
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .toggleVisibility(true)
                            } else {
                                findViewById<AppCompatTextView>(R.id.tvSlideTips)
                                    .toggleVisibility(false)
                            }
                        }
                    }
                    bindPayState(holder, coterie)
                } ?: kotlin.run {
                    with(holder.itemView) {

                        findViewById<AppCompatTextView>(R.id.tvSlideTips)
                            .toggleVisibility(false)
                    }
                    bindPayState(holder, coterie)
                }
            }

            override fun getItemCount(): Int {
                return coteries.size
            }
        }

        /**
         * Plain holder; the bind code looks its views up by id on every bind.
         */
        class CoterieViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView)
    }

    /**
     * Positions in navGraphs and in the bottom bar; the home tab is position 0 (homeTabIndex).
     */
    private val courseTabIndex = 1
    val imTabIndex = 2
    val goodsTabIndex = 3
    val settingTabIndex = 4

    internal var homeTabIndex: Int = 0
    //标记是否从DeepLink跳转到该页面
    internal var fromDeepLink = false

    //侧边栏列表是否正在拖拽
    private var isDragging = false

    /**
     * The single backing list shared with coterieAdapter. The coteriesLiveData observer replaces
     * its contents and onMove reorders it, so it must never be swapped for a new list object.
     */
    private val coteries: MutableList<Coterie> = ArrayList()
    /**
     * Ids whose position changed in the last drag, rebuilt by refreshMovedIds and passed to
     * sortCoteries.
     */
    private val movedCoterieIds = ArrayList<String>()

    /**
     * The page of the space list loaded last; onRetryClick asks for the next one.
     */
    private var page = 1
    /**
     * Clones of the list taken when a long press starts; refreshMovedIds compares them position by
     * position with the list after the drag.
     */
    private val oldList = ArrayList<Coterie>()
    private val coterieAdapter = CoterieAdapter(coteries)

    /**
     * Built in onCreate with R.id.home as the top-level destination and the drawer layout
     * attached.
     */
    private var appBarConfiguration: AppBarConfiguration? = null

    /**
     * One graph per tab, in tab-index order: space wrap, course, IM, goods, setting. Reordering
     * this list moves the pages under the tab index constants.
     */
    private val navGraphs = mutableListOf(
        NavGraph(R.navigation.nav_coterie_wrap_graph),
        NavGraph(R.navigation.nav_course_graph),
        NavGraph(R.navigation.nav_im_graph),
        NavGraph(R.navigation.nav_goods_graph),
        NavGraph(R.navigation.nav_setting_graph)
    )

    /**
     * Shows the bottom bar on each tab's top-level or empty destination and hides it on detail
     * pages such as notices or apply lists; any other destination leaves it as it was.
     * showEmptyTabsNow registers it on every tab's NavController.
     */
    private val destinationListener = NavController.OnDestinationChangedListener { _, destination, _ ->
        when (destination.id) {
            R.id.coterieWrap,
            R.id.coterieSetting,
            R.id.coterieNone,
            R.id.im,
            R.id.imNone,
            R.id.settingNone,
            R.id.homeGoods -> {
                findViewById<BottomTabView>(R.id.navigationTab).toggleVisibility(true)
            }
            R.id.NotifyFragment,
            R.id.listApplyChat,
            R.id.JoinSpaceApplyListFragment,
            R.id.manageGoodGoods -> {
                findViewById<BottomTabView>(R.id.navigationTab).toggleVisibility(false)
            }
        }
    }

    //region override AppBaseActivity
    override fun useToolbar(): Boolean {
        return false
    }

    override fun registerEventBus(): Boolean {
        return true
    }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView, so the window uses a translucent format
        // from its first layout.
        window.setFormat(PixelFormat.TRANSLUCENT)
        super.onCreate(savedInstanceState)
        logDebug("NewHomeActivity", "onCreate")
        setContentView(R.layout.activity_new_home)
        //兑换码登陆后跳转空间详情
        if (isSingleSpaceApp() && (LoginActivity.redeemLogin || LoginActivity.redeemRegister)) {
            val coterieDetail = intent.getSerializableExtra(IntentKeys.ROUTER_COTERIE_ITEM) as CoterieDetailResponse
            NewCoteriePreviewActivity.start(this, coterieDetail)
            finish()
            return
        }
        // Runs before the views are wired; it only starts loads and other activities from the
        // launching intent's extras.
        dealDeepLink(intent)

        // Despite its name, this is 30 dp minus the status bar height, used as the search button's
        // top margin. Example: at density 3, 90 px minus a 72 px status bar gives 18 px.
        val statusBarHeight = this.dpToPx(30f) - this.getStatusBarHeight()

        // The safe cast leaves the margin untouched when the search view's parent does not use
        // margin params.
        val params2 = findViewById<View>(R.id.goSearch).layoutParams as? ViewGroup.MarginLayoutParams
        params2?.topMargin = statusBarHeight
        appBarConfiguration = AppBarConfiguration.Builder(R.id.home)
            .setDrawerLayout(findViewById<DrawerLayout>(R.id.drawer_layout))
            .build()

        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(drawerListener)
        // Locked closed, so the drawer can't be swiped open; it opens only through the OPEN_DRAWER
        // toggle set up in subscriberCompleteUI.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // The list and the tab pager are wired before any data is requested, so the LiveData
        // observers below always find the adapter and tab fragments in place.
        setupRecycler()
        //添加FragmentTab
        setupBottomNavigationBar()
        //是否从其他链接跳转过来的。
        if (singleCoterieShow) {
            // In single-space mode the IM cache refreshes only when IM is logged in and the chat
            // list is not already loading; the space itself comes back through
            // CoterieActionObserver.
            if (ImLoginManager.isLoggedIn() && chatListViewModel.loadingState.value != true) {
                //初始化 IM
                chatListViewModel.refreshCache()
            }
            observeCoterieDetail()
            loadSingleCoterie()

        } else {
            // List mode: IM is refreshed when logged in, the list observers are attached, then the
            // first page is requested.
            if (ImLoginManager.isLoggedIn()) {
                //初始化 IM
                chatListViewModel.refreshCache()
            }
            subscriberCompleteUI()
            loadCoteries()
        }
        // Back goes one level at a time. On the IM, setting or goods tab it first pops that tab's
        // stack to its root, then any tab other than home switches to tab 0, then home pops the
        // notice page, and only after that does handleBackPressed run. Example: IM tab on the
        // apply list goes back to im, the next back goes to tab 0, and the one after that reaches
        // handleBackPressed.
        onBackPressedDispatcher.addCallback(this) {
            val selectedItem = findViewById<BottomTabView>(R.id.navigationTab).selectedItem
            if (selectedItem == imTabIndex) {
                findTabFragmentAt(imTabIndex)?.let { fragment ->
                    if (fragment.navController.currentDestination?.id != R.id.im) {
                        fragment.navController.navigateUp()
                        return@addCallback
                    }
                }
            } else if (selectedItem == settingTabIndex) {
                findTabFragmentAt(settingTabIndex)?.let { fragment ->
                    if (fragment.navController.currentDestination?.id != R.id.coterieSetting) {
                        fragment.navController.navigateUp()
                        return@addCallback
                    }
                }
            } else if (selectedItem == goodsTabIndex) {
                findTabFragmentAt(goodsTabIndex)?.let { fragment ->
                    if (fragment.navController.currentDestination?.id != R.id.homeGoods) {
                        fragment.navController.navigateUp()
                        return@addCallback
                    }
                }
            }
            // Reached on the course tab, or on a tab whose fragment is missing or already at its
            // root.
            if (findViewById<BottomTabView>(R.id.navigationTab).selectedItem != 0) {
                findViewById<BottomTabView>(R.id.navigationTab).selectTab(0)
            } else {
                val fragment = findTabFragmentAt(0)
                if (fragment != null && fragment.navController.currentDestination?.id == R.id.NotifyFragment) {
                    fragment.navController.navigateUp()
                } else {
                    handleBackPressed(this)
                }
            }
        }
        setLightStatusBar()
    }

    /**
     * Closes an open drawer first. Otherwise it removes this callback before calling
     * onBackPressed, since a callback still registered would catch the call again and the activity
     * would never close. Audio and permission state are released only in list mode, and
     * topActivity is cleared afterwards.
     */
    private fun handleBackPressed(callback: OnBackPressedCallback) {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<FrameLayout>(R.id.drawer_slide))) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(findViewById<FrameLayout>(R.id.drawer_slide))
        } else {
            callback.remove()
            if (!singleCoterieShow) {
                AudioController.release()
                PermissionManager.getInstance().clear()
            }
            onBackPressed()
            MyApp.instance.topActivity = SoftReference<Activity>(null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTab(event: AddBottomTabEvent) {
        findViewById<BottomTabView>(R.id.navigationTab).layoutGoodsTab(
            event.open,
            event.select
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTabCourse(event: AddBottomTabCourseEvent) {
        findViewById<BottomTabView>(R.id.navigationTab).layoutCourseTab(
            event.open,
            event.select
        )
    }

    /**
     * 给下方的底部导航栏设置界面
     */
    private fun setupBottomNavigationBar() {
        (findViewById<BottomTabView>(R.id.navigationTab)).setupWithNavGraphs(
            findViewById<NoScrollViewPager>(R.id.hostViewPager),
            navGraphs,
            this,
            {
                newHomeViewModel.currentCoterie.value?.identifier ?: ""
            },
            {
                showEmptyTabsNow()
            }
        )
    }

    /**
     * To show tabs immediately.
     */
    private fun showEmptyTabsNow(): Boolean {
        logMessage("finishUpdate hostViewPager.childCount = " + findViewById<NoScrollViewPager>(R.id.hostViewPager) + ".childCount")
        // The loop is bounded by the pager's attached child views, so only tab pages the pager
        // currently holds get destinationListener.
        val size = findViewById<NoScrollViewPager>(R.id.hostViewPager).childCount
        for (i in 0 until size) {
            findTabFragmentAt(i)?.navController?.addOnDestinationChangedListener(
                    destinationListener
            )
        }
        // With a space selected, the coterie tabs show. Otherwise the empty tabs show when the
        // view model flags the list as empty, or on a network error with no spaces loaded, since
        // && binds tighter than ||. Example: emptyShow false, error true and three spaces loaded
        // leaves the tabs unchanged.
        if (newHomeViewModel.currentCoterie.value != null) {
            showCoterieTabsNow()

        } else {
            val emptyShow = newHomeViewModel.observableCoterieEmptyShow.value ?: false
            val error = newHomeViewModel.netErrorLiveData.value ?: false
            if (emptyShow || error && coteries.isEmpty()) {
                showEmptyTabs()
            }
        }

        return true
    }

    /**
     * 添加空tab
     */
    private fun showEmptyTabs() {
        // Received by addBottomTab on the main thread, which lays out the goods tab as closed and
        // unselected.
        EventBus.getDefault().post(
            AddBottomTabEvent(
                false,
                false
            )
        )

        // Each tab moves to its empty destination only if it is not there yet. The observers call
        // this more than once, and without the check the same page would be pushed again each
        // time. Tabs whose fragment doesn't exist yet are skipped.
        findTabFragmentAt(homeTabIndex)?.let {
            if (it.navController.currentDestination == null ||
                    it.navController.currentDestination!!.id != R.id.coterieNone) {
                it.navController.navigate(R.id.nav_graph_home_empty)

            }
        }

        findTabFragmentAt(imTabIndex)?.let {
            if (it.navController.currentDestination == null ||
                    it.navController.currentDestination!!.id != R.id.imNone) {
                it.navController.navigate(R.id.nav_graph_im_empty)

            }
        }

        // The goods tab has no empty graph; it goes to its normal root, homeGoods.
        findTabFragmentAt(goodsTabIndex)?.let {
            if (it.navController.currentDestination == null ||
                    it.navController.currentDestination!!.id != R.id.homeGoods) {
                it.navController.navigate(R.id.homeGoods)

            }
        }

        findTabFragmentAt(settingTabIndex)?.let {
            if (it.navController.currentDestination == null ||
                    it.navController.currentDestination!!.id != R.id.settingNone) {
                it.navController.navigate(R.id.nav_graph_setting_empty)

            }
        }
        // After switching to empty pages the bar always returns to the home tab.
        selectTab(0)
    }

    /**
     * Moves each tab to its space destination unless it is already there, then reselects the
     * pager's current page so the bar matches it. Tabs whose fragment doesn't exist yet are
     * skipped.
     */
    internal fun showCoterieTabsNow() {
        findTabFragmentAt(homeTabIndex)?.let {
            if (it.navController.currentDestination == null || it.navController.currentDestination!!.id != R.id.coterieWrap) {
                // notify and showSucceed come from the launching intent, and fromBack carries
                // singleCoterieShow. Passing the bundle through CoterieWrapFragmentArgs.fromBundle
                // checks it against the destination's declared arguments before navigating.
                val bundle = Bundle()
                bundle.putBoolean("notify", notify)
                bundle.putBoolean("showSucceed", showSucceed)
                bundle.putBoolean("fromBack", singleCoterieShow)
                val options = CoterieWrapFragmentArgs.fromBundle(bundle).toBundle()
                it.navController.navigate(R.id.coterieWrap, options)

            }
        }

        findTabFragmentAt(imTabIndex)?.let {
            if (it.navController.currentDestination == null ||
                    it.navController.currentDestination!!.id != R.id.im) {
                it.navController.navigate(R.id.im)

            }
        }

        findTabFragmentAt(goodsTabIndex)

        findTabFragmentAt(settingTabIndex)?.let {
            if (it.navController.currentDestination == null || it.navController.currentDestination!!.id != R.id.coterieSetting) {
                it.navController.navigate(R.id.coterieSetting)
            }
        }

        // Using the pager's own current item keeps the user on the tab they were viewing when the
        // space changed.
        val selected = findViewById<NoScrollViewPager>(R.id.hostViewPager).currentItem
        selectTab(selected)
    }

    /**
     * 接力 activity 生命周期
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    private fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Hands the result to every child fragment of each tab's NavHostFragment that the pager
        // currently holds; tabs without a fragment are skipped.
        val size = findViewById<NoScrollViewPager>(R.id.hostViewPager).childCount
        for (i in 0 until size) {
            findTabFragmentAt(i)?.let {
                it.childFragmentManager.fragments.forEach { frag ->
                    frag.onActivityResult(
                            requestCode,
                            resultCode,
                            data
                    )
                }
            }
        }
    }

    /**
     * 跳转到首页Tab 的指定目的地
     * @param destId Int
     * @param bundle Bundle?
     */
    internal fun navigateHomeTabTo(destId: Int, bundle: Bundle?) {

        // Does nothing when the home tab fragment doesn't exist yet.
        findTabFragmentAt(homeTabIndex)?.let {
            it.navController.navigate(destId, bundle)
        }
    }

    internal fun navigateImTabTo(destId: Int, bundle: Bundle? = null) {

        findTabFragmentAt(imTabIndex)?.let {
            it.navController.navigate(destId, bundle)
        }
    }

    /**
     * 获取 tab的 Fragment
     * @param index 正数
     * @return 可为空
     */
    internal fun findTabFragmentAt(index: Int): NavHostFragment? {
        // Indexes at or beyond the adapter's count return null instead of reaching getItemId.
        if (index >= (findViewById<NoScrollViewPager>(R.id.hostViewPager).adapter as DynamicFragmentPagerAdapter).count) {
            return null
        }
        val id = (findViewById<NoScrollViewPager>(R.id.hostViewPager).adapter as DynamicFragmentPagerAdapter)
            .getItemId(index)
        // Rebuilds the tag under which the pager adapter stores each page fragment. The lookup
        // returns null until that page has been created, or when the fragment is not a
        // NavHostFragment.
        val tag = makeFragmentTag(findViewById<NoScrollViewPager>(R.id.hostViewPager), id)
        return supportFragmentManager.findFragmentByTag(tag) as? NavHostFragment
    }

    fun selectTab(selected: Int) {
        findViewById<BottomTabView>(R.id.navigationTab).selectTab(selected)
    }

    /**
     * The lazy extras near the end keep the values of the launching intent, because getIntent
     * still returns that intent here; only dealDeepLink works from the new one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logDebug("NewHomeActivity", "onNewIntent")
        dealDeepLink(intent)
    }

    private fun subscriberCompleteUI() {

        // prepare() runs before any observer is attached.
        newHomeViewModel.prepare()
        newHomeViewModel.loadingLiveData.observe(this) { loading ->
            loading?.let {
                // Only the first page drives the pull to refresh spinner. Later pages report
                // loading through isLoadingPage only.
                if (page == 1) {
                    findViewById<SwipeRefreshLayout>(R.id.refreshSpace).isRefreshing = it
                }
                // isLoadingPage and autoLoadMore, set in the hasMore observer, are the state
                // loadMoreListener works from.
                isLoadingPage = it
            }
        }

        newHomeViewModel.netErrorLiveData.observe(this) { error ->
            error?.let {
                if (it) {
                    this.showToast(this.stringOf(R.string.network_error))

                    // Steps the page back after a failure, so retrying asks for the same page.
                    // Example: page 3 fails, page drops to 2, and onRetryClick raises it to 3
                    // again.
                    if (page > 1) {
                        page = page - 1
                    }
                }
                if (it && coteries.isEmpty()) {
                    showEmptyTabs()
                }
            }
        }

        // Only a non-null space switches tabs here; clearing the selection leaves them as they
        // are.
        newHomeViewModel.currentCoterie.observe(this) { coterie ->
            if (coterie != null) {
                showCoterieTabsNow()
            }
        }

        newHomeViewModel.observableCoterieEmptyShow.observe(this) { emptyShow ->
            logDebug("onTabSelected", emptyShow.toString())
            logDebug("spaceDeleteEvent", "emptyShow = $emptyShow")
            // Anything other than true, null included, shows the coterie tabs.
            if (emptyShow == true) {
                findViewById<AppCompatImageView>(R.id.goAddCoterie).toggleVisibility(true)
                showEmptyTabs()
            } else {
                showCoterieTabsNow()
            }
        }

        newHomeViewModel.hasMoreLiveData.observe(this) { hasMore ->
            hasMore?.let { autoLoadMore = it }
        }
        newHomeViewModel.coteriesLiveData.observe(this) {
            // clear marks a fresh first page; list is the full new contents. The diff runs on the
            // main thread and compares the old rows with the clones.
            it?.let { (clear, list) ->
                //入参 coterieitem 数据不能是当前对象很重要
                val newCoteries: MutableList<Coterie> =
                    list.map { item -> item.clone() }.toMutableList()
                val result = DiffUtil.calculateDiff(CoterieDiffCallback(coteries, newCoteries), true)

                // The unread text is filled in after the diff from the IM cache through
                // spaceUnreadCount, with 0 for spaces that have no cache entry.
                newCoteries.forEach { coterie ->
                    coterie.unRead =
                        (chatListViewModel.coterieCache.value?.get(coterie.identifier)?.let { notice ->
                            spaceUnreadCount(notice)
                        } ?: 0).toString()
                }

                // Replaced in place, since coterieAdapter holds this same list.
                coteries.clear()
                coteries.addAll(newCoteries)
                val recyclerView = findViewById<RecyclerView>(R.id.recycleSpace)
                val layoutManager = recyclerView.layoutManager
                if (layoutManager != null) {
                    // Saving and restoring the layout manager state around dispatchUpdatesTo keeps
                    // the scroll position from jumping when rows are inserted above it.
                    val recyclerState = layoutManager.onSaveInstanceState()
                    result.dispatchUpdatesTo(coterieAdapter)
                    layoutManager.onRestoreInstanceState(recyclerState)
                } else {
                    result.dispatchUpdatesTo(coterieAdapter)
                }

                if (coteries.isNotEmpty()) {
                    findViewById<AppCompatImageView>(R.id.goAddCoterie).toggleVisibility(false)
                }

                // After a full reload the list scrolls to the first selected space. An index of 0
                // is already in view and -1 means none is selected, so both skip the scroll.
                // Example: selected at index 4 scrolls to row 4.
                if (clear) {
                    var index = -1
                    run forEachLoop@{
                        coteries.forEachIndexed { idx, coterie ->
                            if (coterie.isSelected) {
                                index = idx
                                return@forEachLoop
                            }
                        }
                    }
                    if (index > 0) {
                        findViewById<RecyclerView>(R.id.recycleSpace).smoothScrollToPosition(index)
                    }
                }
            }
        }

        // Every OPEN_DRAWER value toggles the drawer, and errors are swallowed; the subscription
        // is disposed through disposeWhenDestroy when the activity is destroyed.
        KeyValueStore
            .observe<Any>("OPEN_DRAWER")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Any>
            { _ ->
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<FrameLayout>(R.id.drawer_slide))) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(findViewById<FrameLayout>(R.id.drawer_slide))
                } else {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(findViewById<FrameLayout>(R.id.drawer_slide))
                }
            }, Consumer<Throwable> {
            }).disposeWhenDestroy(this)
        newVersionViewModel.updateNotice.observe(this@NewHomeActivity) {
            // The update notice only shows while the home tab is selected.
            val currState = findViewById<BottomTabView>(R.id.navigationTab).selectedItem
            if (currState == 0) {
                newVersionViewModel.showNoticeIfNeeded(this, false)
            }
        }

        checkPhoneViewModel.message.observe(this) {
            // Any non-empty message opens the bind-phone dialog.
            if (it.isNotEmpty()) {
                BindPhoneDialog().show(supportFragmentManager, "bindPhoneDialog")
            }
        }
        observeImBadge()
        findViewById<AppCompatImageView>(R.id.goAddCoterie)
            .setOnClickListener {
                // Logged out opens login. A user without a phone number must bind one first, and
                // anyone else goes to checkInvite. A token with no stored user does nothing.
                val token = UserStore.token
                if (null != token) {
                    val userInfo = UserStore.user
                    if (null != userInfo) {
                        if (TextUtils.isEmpty(userInfo.phone_number)) {
                            BindPhoneActivity.start(this@NewHomeActivity)
                        } else {
                            checkInvite()
                        }
                    }
                } else {
                    LoginActivity.start(this@NewHomeActivity)
                }
            }
        findViewById<View>(R.id.goSearch).setOnClickListener {
            SearchActivity.start(this)
        }

        setStatusItemsVisible(isLogin())
        //登录 注册
        val registerOrLogin = findViewById<AppCompatTextView>(R.id.slideSettingLogin)
        registerOrLogin.onClicked {
        }
        findViewById<View>(R.id.goAppMe).setOnClickListener {
            val params = Bundle()
            // The Me screen gets the IM unread total, or 0 before the first count arrives.
            params.putInt("count", chatListViewModel.unreadCount.value ?: 0)
            MeActivity.start(this, params)
        }
    }

    /**
     * The login entry is shown exactly when the three account items are not.
     */
    private fun setStatusItemsVisible(loggedIn: Boolean) {
        findViewById<AppCompatImageView>(R.id.setting).toggleInvisibility(loggedIn)
        findViewById<EmojiAppCompatTextView>(R.id.myMessageCount).toggleInvisibility(loggedIn)
        findViewById<View>(R.id.goAppMe).toggleInvisibility(loggedIn)

        findViewById<AppCompatTextView>(R.id.slideSettingLogin).toggleVisibility(!loggedIn)
    }

    /**
     * Single-space wiring: space results come through CoterieActionObserver, plus the same update
     * notice and badge observers as list mode.
     */
    private fun observeCoterieDetail() {

        coterieViewModel.uiAction.observe(this, CoterieActionObserver())
        newHomeViewModel.refreshEvent.observe(this) {
        }

        newVersionViewModel.updateNotice.observe(this@NewHomeActivity) {
            val currState = findViewById<BottomTabView>(R.id.navigationTab).selectedItem
            if (currState == 0) {
                newVersionViewModel.showNoticeIfNeeded(this, false)
            }
        }
        observeImBadge()
    }

    /**
     * Two badges. The account badge shows the total IM unread count and hides when formatCount
     * returns null. The IM tab badge shows the selected space's count.
     */
    private fun observeImBadge() {

        chatListViewModel.unreadCount.observe(this) { count ->
            val txt = formatCount(count)
            if (txt != null) {
                findViewById<EmojiAppCompatTextView>(R.id.myMessageCount).text = txt
                findViewById<EmojiAppCompatTextView>(R.id.myMessageCount).toggleVisibility(true)
            } else {
                findViewById<EmojiAppCompatTextView>(R.id.myMessageCount).text = ""
                findViewById<EmojiAppCompatTextView>(R.id.myMessageCount).toggleVisibility(false)
            }
        }
        chatListViewModel.coterieCache.observe(this) { cache ->

            val identifier = newHomeViewModel.currentCoterie.value?.identifier
            // Without a selected space the badge is "0", and info below stays null.
            if (identifier == null) {
                findViewById<BottomTabView>(R.id.navigationTab).setIMBadge("0")
            }
            val info = identifier?.let { cache[it] }

            // A missing cache entry, or a formatted count of null, also sets "0".
            info?.let { notice -> formatCount(imUnreadCount(notice)) }?.let { t ->

                findViewById<BottomTabView>(R.id.navigationTab).setIMBadge(t)
            } ?: kotlin.run {

                findViewById<BottomTabView>(R.id.navigationTab).setIMBadge("0")
            }

            val currentCoteries = newHomeViewModel.coteriesLiveData.value?.second
            // An empty or not-yet-loaded space list forces "0", whatever the earlier steps set.
            if (currentCoteries.isNullOrEmpty()) {
                findViewById<BottomTabView>(R.id.navigationTab).setIMBadge("0")
            }

            // Every cache change also updates the side list's per-space counts.
            updateUnreadBadges()
        }
    }

    /**
     * Refreshes IM, shows the cached list, then requests the current page. Version and config
     * checks are skipped when home was reopened through start2.
     */
    private fun loadCoteries() {
        refreshChatList()
        newHomeViewModel.loadCachedCoteries()
        newHomeViewModel.loadCoteries(page)
        if (!isBack) {
            newVersionViewModel.checkNewVersion()
            configViewModel.loadConfig()
        }
    }

    private fun loadSingleCoterie() {
        // The result comes back on coterieViewModel.uiAction tagged homeSingleCoterie, where
        // CoterieActionObserver handles it.
        coterieViewModel.loadCoterie(identifier, CoterieUiAction.homeSingleCoterie)
        chatListViewModel.fetchSession(identifier)
        // Only single-space builds refresh IM and check version and config here.
        if (isSingleSpaceApp()) {
            refreshChatList()
            newVersionViewModel.checkNewVersion()
            configViewModel.loadConfig()
        }
    }

    private fun refreshChatList() {
        chatListViewModel.refreshCache()
    }

    private fun checkInvite() {
        // The server setting decides whether creating a space starts with an invite code or goes
        // straight to the space info form.
        systemViewModel.fetchSettings { result ->
            if (result.space_invitation_code) {
                CreateInviteActivity.start(this)
            } else {
                CreateSpaceInfoActivity.start(this)
            }
        }
    }

    /**
     * Handles the intent's extras in a fixed order: space deep link, remote deep link, post path,
     * push payload, IM payload, live id, then pending redeem login. A blank DEEP_LINK or
     * REMOTE_DEEP_LINK value returns from this whole method, so every later branch is skipped too.
     */
    private fun dealDeepLink(intent: Intent?) {
        if (intent != null) {

            fromDeepLink = intent.extras?.getBoolean(IntentKeys.IS_DEEP_LINK_LOGIN_SKIP, false) ?: false
            intent.extras?.let { extras ->

                val deepLink = extras.getString(RouterKeys.DEEP_LINK)

                deepLink?.let { link ->
                    if (link.isBlank()) return
                    // this is space deepLink
                    coterieViewModel.loadCoterieDetail(link) { response ->
                        if (response.me == null) {
                            // Without membership the preview screen opens. A member reopens home
                            // in single-space mode on that space; a response without a space does
                            // nothing.
                            NewCoteriePreviewActivity.start(this@NewHomeActivity, response)
                        } else {
                            response.space?.let { coterie ->
                                startWithCoterie(
                                        act = this@NewHomeActivity,
                                        coterie = coterie,
                                        singleCoterieShow = true
                                )
                            }
                        }
                    }
                }
            }
            intent.extras?.let { extras ->

                val deepLink = extras.getString(RouterKeys.REMOTE_DEEP_LINK)

                deepLink?.let { link ->
                    if (link.isBlank()) return

                    // A remote link is split on "/". Part 0 is passed to loadCoterieDetail and
                    // part 2 is used as the default partition. A link with fewer than three parts
                    // throws IndexOutOfBoundsException here.
                    val type = link.split("/")[0]
                    val identifier = link.split("/")[2]
                    // Example: "x/y/z" loads the detail for "x" and opens that space with default
                    // partition "z". The original extras are passed along to the new launch.
                    coterieViewModel.loadCoterieDetail(type) { response ->
                        response.space?.let { coterie ->
                            startWithCoterie(
                                    act = this@NewHomeActivity,
                                    coterie = coterie,
                                    singleCoterieShow = true,
                                    defaultPartitionId = identifier,
                                    extras = intent.extras
                            )
                        }
                    }
                }
            }

            // Same three-part split as the remote link: part 0 is the space to load, and parts 0
            // and 2 go to DeepLinkDetailHandler.
            intent.getStringExtra(com.renrorel.german.utils.AppConfig.POST_PATH)?.split("/")?.let { path ->
                coterieViewModel.loadCoterieDetail(path[0], DeepLinkDetailHandler(path[0], path[2], intent, this))
            }

            val mimi = intent.getStringExtra(IntentKeys.PUSH_NOTIFY)

            mimi?.let {
                // The push payload is JSON, and its skip field is itself a JSON string parsed a
                // second time into Skip.
                val notify = Gson().fromJson(it, PushNotify::class.java)
                notify.skip?.let {
                    val skip = Gson().fromJson(it, Skip::class.java)
                    // An internal deep link only marks fromDeepLink. Any other skip, or a payload
                    // with no skip, is passed to dealPushIntent.
                    if (skip.type == "deeplink" && isInternalDeepLink(skip.deeplink) == true) {
                        fromDeepLink = true
                    } else {
                        this@NewHomeActivity.dealPushIntent(mimi)
                    }
                } ?: kotlin.run {
                    this@NewHomeActivity.dealPushIntent(mimi)
                }
            }

            val im = intent.getStringExtra("im")
            im?.let {
                //收到im信息打开 app，清除所有通知，进入 im Chat页面
                BaseApp.pendingNotifications().clear()

                startToChat(it)
            }

            val liveId = intent.extras?.getString("live_id")
            liveId?.let {
                // Enters the live room only when the cached space shows membership, and does
                // nothing otherwise; without to_live_room the create-live screen opens. Both use
                // identifier from the launching intent.
                val isLiveRoom = intent.extras!!.getBoolean("to_live_room", false)
                if (isLiveRoom) {
                    val coterie = SingleCoterieCache.getCoterie(identifier)
                    coterie?.me?.let { myInfo ->
                        this@NewHomeActivity.startLiveChatRoom(identifier, myInfo.id, it)
                    }
                } else {
                    CreateLiveActivity.start(this@NewHomeActivity, identifier, it)
                }
            }

            if (LoginActivity.redeemLogin || LoginActivity.redeemRegister) {
                // The redeem flags are cleared only in the multi-space branch; onCreate also reads
                // them.
                if (isSingleSpaceApp()) {
                    launchHomeChecked(this)
                } else {
                    LoginActivity.start(this@NewHomeActivity, LoginActivity.redeemLogin)
                    LoginActivity.redeemLogin = false
                    LoginActivity.redeemRegister = false
                }
            }
        }
    }

    private fun startToChat(im: String) {

        // Opens a chat only when the user is a member of the conversation's space. Expired members
        // get a toast, and non-members, or payloads that don't convert, get nothing.
        ConversationConverter.convert(im)?.let { con ->
            coterieViewModel.loadCoterieDetail(con.identifier) { coterieDetail ->

                coterieDetail.me?.let { myinfo ->

                    if (myinfo.expired) {
                        showToastMessage(this@NewHomeActivity.stringOf(R.string.not_pay_watch_limit))
                    } else {

                        val groupId = coterieDetail.space?.identifier ?: ""
                        checkPermission(groupId, con)
                    }
                }
            }
        }
    }

    private fun checkPermission(identifier: String, con: ViewConversation) {
        // Group conversations open directly; one-to-one chats need the create_private_chat
        // permission in that space, and only the authorized callback opens them.
        if (con.type != NimTeamExt.TeamType.C2C.get()) {

            ImChatActivity.start(this@NewHomeActivity, con)
        } else {

            permissionViewModel.requirePermission(identifier, permission = Permissions.create_private_chat.name, authorized = {
                ImChatActivity.start(this@NewHomeActivity, con)
            })
        }
    }

    private fun setupRecycler() {
        findViewById<SwipeRefreshLayout>(R.id.refreshSpace).setColorSchemeResources(R.color.colorAccent)
        with(findViewById<RecyclerView>(R.id.recycleSpace)) {
            layoutManager = LinearLayoutManager(this@NewHomeActivity)
            // The drag helper is attached before the adapter; it only starts a drag when
            // onItemLongClick calls startDrag.
            dragHelper.attachToRecyclerView(this)
            adapter = coterieAdapter

            coterieAdapter.setOnItemClickListener(itemClickListener)
        }
        findViewById<SwipeRefreshLayout>(R.id.refreshSpace)
            .setOnRefreshListener {
                // Pull to refresh always restarts at page 1.
                page = 1
                newHomeViewModel.loadCoteries(page)
            }

        findViewById<RecyclerView>(R.id.recycleSpace).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                //使第一个item 向下偏移10dp
                if (parent.getChildAdapterPosition(view) == 0) {
                    // Only the row at adapter position 0 gets the 10 dp top offset, so onMove
                    // invalidates decorations after a reorder.
                    outRect.set(0, this@NewHomeActivity.dpToPx(10f), 0, 0)
                }
            }
        })
        findViewById<RecyclerView>(R.id.recycleSpace).addOnScrollListener(loadMoreListener)
    }

    override fun onRetryClick() {
        super.onRetryClick()
        // The page goes up before the request once the list holds spaces. The netError observer
        // lowers it again if the request fails.
        if (coteries.isNotEmpty()) {
            page = page + 1
        }
        newHomeViewModel.loadCoteries(page)
    }

    override fun onSupportNavigateUp(): Boolean {
        return super.onSupportNavigateUp()
    }

    override fun onResume() {

        super.onResume()
    }

    override fun finish() {
        super.finish()
        // Runs for every finish, including those in callbacks, and mirrors the launch transition.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    override fun onDestroy() {
        // The drawer listener is removed before super.onDestroy, while the views can still be
        // looked up.
        findViewById<DrawerLayout>(R.id.drawer_layout).removeDrawerListener(drawerListener)
        super.onDestroy()
    }

    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerStateChanged(newState: Int) {
        }

        override fun onDrawerClosed(drawerView: View) {
        }

        override fun onDrawerOpened(drawerView: View) {
        }

        // The content follows the drawer by the open fraction times the list width. Example:
        // offset 0.5 with a 600 px list moves it 300 px.
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            //设置位移
            val slideContent = findViewById<ConstraintLayout>(R.id.drawer_content)
            val recycleSpace = findViewById<RecyclerView>(R.id.recycleSpace)
            slideContent.translationX = slideOffset * recycleSpace.width
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the result on to the fragments inside the tabs.
        dispatchActivityResult(requestCode, resultCode, data)
    }

    /**
     * The lazy extras below are read from the launching intent on first use and never change
     * afterwards; missing strings become "" and missing flags false.
     */
    internal val identifier: String by lazy {
        intent?.getStringExtra(IntentKeys.ROUTER_COTERIE_IDENTIFIER) ?: ""
    }

    /**
     * true for startWithCoterie(singleCoterieShow = true) and
     * startWithDeepLink(deepLinkSpaceLaunch = true).
     */
    private val singleCoterieShow: Boolean by lazy {
        intent?.getBooleanExtra(RouterKeys.DEEP_LINK_SPACE_LAUNCH, false) ?: false
    }

    internal val defaultPartitionId: String by lazy {
        intent?.getStringExtra(RouterKeys.DEFAULT_PARTITION_ID) ?: ""
    }

    /**
     * Set only by start2.
     */
    private val isBack: Boolean by lazy {
        intent?.getBooleanExtra("IS_BACK_TO_HOME", false) ?: false
    }

    /**
     * The NewNoticeType name written by startWithCoterie, or null.
     */
    internal val jumpNotifyType: String? by lazy {
        intent?.getStringExtra("jump_notify_page")
    }

    private val notify: Boolean by lazy {
        intent?.getBooleanExtra("notify", false) ?: false
    }

    private val showSucceed: Boolean by lazy {
        intent?.getBooleanExtra("showSucceed", false) ?: false
    }

    // region ------- prepare ------
    private val newVersionViewModel: CheckNewVersionViewModel by lazy {
        ViewModelProviders.of(this, CheckNewVersionViewModel.CheckNewVersionViewModelFactory(CheckNewVersionRepository()))
            .get(CheckNewVersionViewModel::class.java)
    }

    private val configViewModel: ConfigViewModel by lazy {
        ViewModelProviders.of(this, ConfigViewModel.ConfigViewModelFactory(ConfigRepository()))
            .get(ConfigViewModel::class.java)
    }

    private val checkPhoneViewModel: CheckHasPhoneViewModel by lazy {
        ViewModelProviders.of(this, CheckHasPhoneViewModel.Factory(CheckHasPhoneRepository()))
            .get(CheckHasPhoneViewModel::class.java)
    }

    /**
     * An aliased import; it is a different class from the ui.home CoterieViewModel used as
     * coterieViewModel below.
     */
    private val newHomeViewModel: NewHomeViewModel by lazy {
        ViewModelProvider(this).get(NewHomeViewModel::class.java)
    }

    internal val chatListViewModel: ChatListViewModel by lazy {
        ViewModelProvider(this).get(ChatListViewModel::class.java)
    }

    private val permissionViewModel: PermissionsViewModel by lazy {
        ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory())
            .get(PermissionsViewModel::class.java)
    }

    private val coterieViewModel: CoterieViewModel by lazy {
        ViewModelProvider(this).get(CoterieViewModel::class.java)
    }

    private val systemViewModel: SystemViewModel by lazy {
        ViewModelProvider(this).get(SystemViewModel::class.java)
    }

    // endregion

    private fun updateUnreadBadges() {

        // Recomputes each row's unread text from the IM cache and notifies only rows whose text
        // changed. During a drag, notifications are held back and clearView redraws everything.
        coterieAdapter.coteries.forEach { coterie ->
            val value = (chatListViewModel.coterieCache.value?.get(coterie.identifier)?.let { notice ->
                spaceUnreadCount(notice)
            } ?: 0).toString()

            if (value != coterie.unRead) {
                coterie.unRead = value
                if (!isDragging) coterieAdapter.notifyItemChanged(coterieAdapter.coteries.indexOf(coterie))
            }
            logDebug("MyNotification", "更新侧边栏圈子的未读数 " + coterie.unRead)
        }
    }

    /**
     * 选择圈子
     *
     * @param coterie
     */
    private fun selectCoterie(coterie: Coterie?) {
        // Closes the drawer, then resets the IM badge to "0" until the cache observer recomputes
        // it for the new space. With no spaces loaded, the selection is cleared and the home tab
        // is selected.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<FrameLayout>(R.id.drawer_slide))) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(findViewById<FrameLayout>(R.id.drawer_slide))
        }
        findViewById<BottomTabView>(R.id.navigationTab).setIMBadge("0")
        if (coteries.isNotEmpty()) {
            newHomeViewModel.selectCoterie(coterie)
        } else {
            newHomeViewModel.selectCoterie(null)
            findViewById<BottomTabView>(R.id.navigationTab).selectTab(0)
        }
    }

    //region eventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTabColor(event: UpdateTabColorEvent) {
        // Applies the color carried by the event to the selected tab.
        findViewById<BottomTabView>(R.id.navigationTab).setSelectTabColor(event.color)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) {
        Log.d("MyEventBus", javaClass.name + " SessionEvent " + event)
        if (event.isLogin()) {
            if (coteries.isEmpty()) {
                newHomeViewModel.loadCoteries(page)
            }
        } else if (!event.redeemLogin && !event.redeemRegister) {
            LoginActivity.start(this)
        } else {

            newHomeViewModel.clearData()
            AudioController.release()
            LoginActivity.redeemLogin = event.redeemLogin
            LoginActivity.redeemRegister = event.redeemRegister
            if (isSingleSpaceApp()) {
                SpaceLoader(this).load(
                        "sBAKAgj",
                        onSuccess = { response ->
                            response.space?.let { space ->
                                startWithCoterie(this, space, singleCoterieShow = true, coterieDetailResponse = response)
                            }
                        },
                        onResult = {

                        }
                )
            } else {
                startWithDeepLink(this)
                finish()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun nimLoginEvent(event: NImLoginEvent) {
        Log.d("MyEventBus", javaClass.name + " NImLoginEvent " + event)
        if (event.login) {
            // 登录成功后进行会话同步
            newHomeViewModel.viewModelScope.launch {
                delay(300)
                chatListViewModel.refreshCache()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(event: LoginSuccessEvent) {
        // Refreshes the account items, then reloads in the current mode.
        setStatusItemsVisible(isLogin())
        //重新拉空间列表
        if (singleCoterieShow) {
            loadSingleCoterie()
        } else {
            loadCoteries()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceDeleteEvent(event: SpaceDeleteEvent) {
        Log.d("MyEventBus", javaClass.name + " SpaceDeleteEvent " + event)
        // In single-space mode the activity closes, except in single-space builds. In list mode
        // the deleted space's entries, matched by id, are removed and page 1 is reloaded.
        if (singleCoterieShow) {
            if (!isSingleSpaceApp()) {
                finish()
            }
        } else {
            val newSpace = coteries.filter { item ->
                item.id == event.coterie.id
            }
            logDebug("spaceDeleteEvent", "before coteries.size = ${coteries.size}")
            newHomeViewModel.deleteCoteries(newSpace)
            page = 1
            newHomeViewModel.loadCoteries(page)
            logDebug("spaceDeleteEvent", "after coteries.size = ${coteries.size}")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addSpaceEvent(event: AddSpaceEvent) {
        Log.d("MyEventBus", javaClass.name + " AddSpaceEvent " + event)
        // The add button hides because at least one space now exists.
        findViewById<AppCompatImageView>(R.id.goAddCoterie).toggleVisibility(false)
        newHomeViewModel.addCoterie(event.coterie)
        logDebug("addSpaceEvent", " newHomeViewModel.viewModelScope isactivity ${newHomeViewModel.viewModelScope.isActive}")
    }

    //endregion

    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            super.onItemClick(view, position)
            // The clicked row's space comes from its tag, not from the bound position.
            val coterie = view.getTag(R.id.tag_coterie) as Coterie?
            selectCoterie(coterie)
        }

        /**
         * 长按开始拖拽排序
         *
         * @param view     被点击的View
         */
        override fun onItemLongClick(view: View, position: Int): Boolean {
            // Snapshots clones of the list for refreshMovedIds. Load-more and pull to refresh are
            // switched off for the whole drag, so the usual sources of new pages leave the list
            // unchanged until clearView turns them back on. Returns true even when no holder tag
            // is found.
            oldList.clear()
            oldList.addAll(coteries.map { it.clone() })
            val holder = view.getTag(R.layout.item_home_slide_coterie) as? RecyclerView.ViewHolder
            holder?.let {
                findViewById<RecyclerView>(R.id.recycleSpace).removeOnScrollListener(loadMoreListener)
                findViewById<SwipeRefreshLayout>(R.id.refreshSpace).isEnabled = false
                isDragging = true
                dragHelper.startDrag(it)
            }
            return true
        }
    }

    private val dragHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        // Durations are in milliseconds; the release animation runs releaseDuration + 40, which is
        // 140 ms.
        private var shadowColor: Int = MyApp.instance.colorOf(R.color.color_47000000)
        private val pressDuration: Long = 67
        private val releaseDuration: Long = 100

        private var fromPosition: Int = 0
        private var toPosition: Int = 0

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // On drag start the row gets the drag shadow color and shrinks to 96 % scale and
            // alpha.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {

                with(viewHolder.itemView) {

                    with(findViewById<AppCompatImageView>(R.id.shadow)) {
                        (background as? ShadowDrawable)?.setShadowColor(shadowColor)
                    }
                }
                viewHolder.itemView.animate()
                    .scaleX(0.96F).scaleY(0.96F).setDuration(pressDuration).alpha(0.96F).withEndAction {
                    }.start()
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        // Runs when the drag ends. It restores the row, works out the moved ids, redraws all rows,
        // then clears isDragging and turns load-more and refresh back on.
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            with(viewHolder.itemView) {

                with(findViewById<AppCompatImageView>(R.id.shadow)) {
                    (background as? ShadowDrawable)?.let { it.setShadowColor() }
                }
            }
            viewHolder.itemView.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(releaseDuration + 40).withEndAction {
                }.start()

            refreshMovedIds()
            coterieAdapter.notifyDataSetChanged()
            isDragging = false

            findViewById<RecyclerView>(R.id.recycleSpace).addOnScrollListener(loadMoreListener)
            findViewById<SwipeRefreshLayout>(R.id.refreshSpace).isEnabled = true
        }

        // Rows can be dragged in any direction; swipe flags are 0, so onSwiped never fires.
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // 允许上下左右拖拽，不支持滑动删除
            return ItemTouchHelper.Callback.makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                    ItemTouchHelper.START or ItemTouchHelper.END, 0)
        }

        // Off, so a drag starts only from itemClickListener.onItemLongClick.
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder): Boolean {
            this.fromPosition = viewHolder.adapterPosition
            this.toPosition = target.adapterPosition

            val tag = "itemTouchHelper"
            logDebug(tag, "fromPosition=${this.fromPosition} ,toPosition=${this.toPosition} ")

            // The view model is told about the move before the local list changes.
            newHomeViewModel.moveCoterie(this.fromPosition, this.toPosition)

            // A target outside the list returns false and leaves the local list unchanged.
            if (this.toPosition in 0 until coteries.size) {

                // 逐个交换，把被拖拽的圈子移到目标位置
                if (fromPosition < toPosition) {
                    // The adjacent swaps act like remove-then-insert. Example: from 1 to 4 swaps
                    // (1,2), (2,3), (3,4), so the dragged row lands at 4 and rows 2 to 4 shift up
                    // one.
                    for (i in fromPosition until toPosition) {
                        Collections.swap(coteries, i, i + 1)
                    }
                } else {
                    for (i in fromPosition downTo toPosition + 1) {
                        Collections.swap(coteries, i, i - 1)
                    }
                }
                coterieAdapter.notifyItemMoved(fromPosition, toPosition)

                // Posted so the decorations are recomputed after this move's layout pass, and the
                // 10 dp offset follows whichever row is now first.
                viewHolder.itemView.post { recyclerView.invalidateItemDecorations() }
                return true
            }
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    })

    /**
     * 刷新当前拖拽的 id
     */
    private fun refreshMovedIds() {
        // Compares the snapshot with the list position by position and collects the current id
        // wherever the occupant changed. Example: [A,B,C,D] with A dragged to index 2 becomes
        // [B,C,A,D], which gives [B,C,A]. Relies on the list being at least as long as the
        // snapshot.
        movedCoterieIds.clear()
        for (i in 0 until oldList.size) {
            val oldCoterie = oldList[i]
            val movedId = coteries[i]

            logDebug("coterieMove", "old.id=${oldCoterie.id} && new.id=${movedId.id} && ${movedId.id == oldCoterie.id}")
            if (oldCoterie.id != movedId.id) {
                movedCoterieIds.add(movedId.id)
            }
        }

        logDebug("coterieMove", "coterieIds=${movedCoterieIds}")

        newHomeViewModel.sortCoteries(movedCoterieIds)
    }

    object TopicObserver : Observer<Topic> {

        override fun onChanged(topic: Topic?) {
            handleTopic(topic)
        }

        private fun handleTopic(topic: Topic?) = Unit
    }

    /**
     * Inner, so it can use the activity's view models and singleCoterieShow.
     */
    inner class CoterieActionObserver : Observer<Pair<CoterieUiAction, CoterieDetailResponse>> {
        val activity: NewHomeActivity get() = this@NewHomeActivity

        override fun onChanged(it: Pair<CoterieUiAction, CoterieDetailResponse>?) {
            handleCoterieAction(it)
        }

        /**
         * Only homeSingleCoterie is handled. A non-member goes to the preview screen and this
         * activity finishes. Otherwise the space is marked selected, saved and shown in the tabs,
         * and NoticeRouteCoroutine runs in lifecycleScope, even when the response has no space.
         */
        private fun handleCoterieAction(it: Pair<CoterieUiAction, CoterieDetailResponse>?) {
            if (it == null) return
            when (it.first) {
                CoterieUiAction.homeSingleCoterie -> {
                    val response = it.second
                    // Not a member yet: show the preview screen instead of the home screen
                    if (response.me == null) {
                        NewCoteriePreviewActivity.start(this@NewHomeActivity, response)
                        finish()
                        return
                    }

                    val selectCoterie = response.space
                    if (selectCoterie != null) {
                        selectCoterie.isSelected = true
                        newHomeViewModel.saveCoterie(
                            selectCoterie,
                            singleCoterieShow,
                        )
                        showCoterieTabsNow()
                    }

                    lifecycleScope.launch {
                        NoticeRouteCoroutine(response, this@CoterieActionObserver, Pair(response, singleCoterieShow))()
                    }
                }
                else -> Unit
            }
        }
    }

}

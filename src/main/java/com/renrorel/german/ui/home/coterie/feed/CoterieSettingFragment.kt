/*
 * Shows and drives the settings page of one coterie. It watches the activity-scoped coterie
 * selection, then subscribes to the cached detail for that identifier. Each detail emission stores
 * the detail and space name, rebuilds the header colours and the owner or member menu,
 * re-registers the row holders and refills one MoreAdapter from the SingleCoterie cache. Clicks on
 * rows, menus and share sheets branch on view ids, view tags or menu titles. They lead to
 * activities, confirmation dialogs, ShareDispatcher calls, or exit and delete requests whose
 * results go out through SingleCoterie and EventBus. Fields shared across these paths include
 * identifier, coterieDetail, spaceName, adapter, feedDialog and shareThumb, a screenshot captured
 * once by a main-queue idle handler and reused by WeChat shares.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.CoterieAction
import com.renrorel.german.MyApp
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.KeyValueStore
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache as SingleCoterie
import com.renrorel.german.api.persistence.CheckNewVersionViewModel
import com.renrorel.german.api.repository.UpdateRepository
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.VipDetail
import com.renrorel.german.common.event.Register
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2px as dpToPx
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.glideThumb as loadThumb
import com.renrorel.german.extension.toDisplayName
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Division
import com.renrorel.german.model.JoinMode
import com.renrorel.german.model.KindMode
import com.renrorel.german.model.Line
import com.renrorel.german.model.MeItem
import com.renrorel.german.model.TitleColor as Menu
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SettingItemNormal
import com.renrorel.german.model.SettingItemRight
import com.renrorel.german.model.SettingItemSwitch
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.model.SettingItemUser
import com.renrorel.german.model.UserRole
import com.renrorel.german.model.vo.UpdateNotice
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.repository.BehaviorShareHelper
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.network.viewmodel.SystemViewModel
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.setting.CoterieHolder
import com.renrorel.german.ui.home.coterie.setting.IdentifierLabel
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.ui.home.coterie.setting.PlaceholderEvent
import com.renrorel.german.ui.home.coterie.setting.UserInfoCarrier
import com.renrorel.german.ui.home.coterie.setting.UserInfoHolder
import com.renrorel.german.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.german.ui.im.ImConversationViewModel as ChatListViewModel
import com.renrorel.german.ui.notify.BadgeCount
import com.renrorel.german.utils.AppBarStateChangeListener
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.isSingleSpaceApp as isSingleApp
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.showToast as showToastOn
import com.renrorel.german.widget.ShareTopicDialog
import com.renrorel.german.widget.VerticalOffsetImageSpan
import com.renrorel.german.widget.card.AppVersionViewHolder
import com.renrorel.german.widget.card.CoterieRightItemHolder
import com.renrorel.german.widget.card.CoterieSettingItemHolder
import com.renrorel.german.widget.card.CoterieSettingSwitchHolder
import com.renrorel.german.widget.card.CoterieShareHolder
import com.renrorel.german.widget.card.MeItemCard
import com.renrorel.german.widget.card.MenuFeedCard
import com.renrorel.german.widget.card.NobleMemberHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.renrorel.german.widget.card.SettingItemUserViewHolder
import com.renrorel.german.widget.dialog.GiveVipDialog
import com.renrorel.german.widget.dialog.ListDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.activity_coterie_setting.*
import java.lang.ref.WeakReference
import kotlin.properties.Delegates

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.german.proxy.ShareApp
import com.renrorel.german.ui.home.coterie.setting.UserSelectActivity
import com.renrorel.german.ui.home.coterie.setting.UserSelectActivity as TransferSpaceActivity
import com.renrorel.german.ui.me.MyFavoriteActivity as FavoritesListActivity
import com.renrorel.german.ui.home.coterie.live.LiveListActivity as CoterieLiveMessageActivity
import com.renrorel.german.ui.home.coterie.notices.NoticesListActivity as UvwWorkNoticeActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import com.renrorel.german.api.request.GiveVipRequest
import com.renrorel.german.api.request.MemberCheckResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.model.TitleColor
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.dialog.ReportDialogs
import com.werb.library.MoreAdapter
import com.werb.glideman.CircleBorderTransformation
import com.renrorel.german.model.title
import com.renrorel.german.widget.dialog.adapter
import com.renrorel.german.widget.dialog.loadLine
import com.renrorel.german.ui.me.MyWalletActivity as WalletActivity
import com.renrorel.german.ui.me.AboutUsActivity as AppInfoActivity
import com.renrorel.german.ui.me.PushSettingsActivity

/**
 * Implements ShareItemClickListener so that the share sheet opened in shareFromPermission reports
 * the picked channel back to onShareSelected on this fragment.
 */
class CoterieSettingFragment : AppBaseFragment(), ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {

    override fun getRegisterType(): Register {
        return Register.CD
    }

    companion object {

        /**
         * Holds the fragment only through a WeakReference, so the handler left on the main
         * MessageQueue does not keep a finished fragment reachable.
         */
        class IdleCallback(private val weakReference: WeakReference<CoterieSettingFragment>) :
                MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                Log.d("CoterieFragment", "queueIdle")

                // If the fragment has already been collected, nothing is drawn and shareThumb is
                // never filled.
                weakReference.get()?.buildShareThumb()
                // Returning false tells MessageQueue to drop this handler after its first run, so
                // each registered callback builds the thumbnail at most once.
                return false
            }
        }
    }

    /**
     * Menu dialog rebuilt by showOwnerMenu or showMemberMenu on every applyTheme call. The
     * toolbar's more item shows it, and the menu listeners dismiss it before they act on a click.
     */
    internal var feedDialog: ListDialog? = null
    private var shareDialog: ShareTopicDialog? = null
    /**
     * Latest detail from the SingleCoterie subscription. It stays null until the first emission,
     * which is why every reader uses safe calls and many click paths return early without doing
     * anything.
     */
    var coterieDetail: CoterieDetailResponse? = null
    /**
     * Becomes non-null on the first initSpace call and is never cleared. Later list rebuilds
     * therefore skip registering another idle handler, and the share thumbnail is captured only
     * once per fragment instance.
     */
    private var idleCallback: IdleCallback? = null
    /**
     * Generation counter for detail subscriptions. Example: coterie A is emitted and its stream
     * captures 1. Coterie B then raises the counter to 2, so A's next cached update fails 1 == 2
     * in takeWhile and A's stream completes instead of overwriting B's detail.
     */
    private var detailGeneration = 0
    /**
     * JPEG-free raw byte form of the screenshot that buildShareThumb compresses. It is null until
     * the idle handler has run, and the free-space WeChat share returns without sharing while it
     * is still null.
     */
    private var shareThumb: ByteArray? = null

    /**
     * Scoped to the activity, so the coterie chosen elsewhere in the same activity reaches this
     * fragment through its coteries LiveData.
     */
    private val newHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }

    /**
     * Activity-scoped view model that carries the exit and delete requests made by leave and
     * deleteSpace.
     */
    private val coteOperationViewModel by lazy {
        ViewModelProvider(requireActivity())[CoterieOperationViewModel::class.java]
    }

    /**
     * Activity-scoped. loadVipDetail is started per coterie, and the value it holds at that moment
     * is read again after every detail emission.
     */
    private val mVipViewModel: VipViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(VipViewModel::class.java)
    }

    /**
     * Scoped to this fragment and used only for the invitation permission check that runs before
     * sharing.
     */
    private val mPermissionViewModel: PermissionsViewModel by lazy {
        ViewModelProviders.of(this).get(PermissionsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logDebug("onCreateView", "CoterieSettingFragment , onCreateView")
        // The layout's synthetic views (statusBar, appbar, toolbar, icon, icon_shadow,
        // recyclerView) are read directly throughout the fragment. attachToRoot is false because
        // the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.activity_coterie_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logDebug("onViewCreated", "CoterieSettingFragment , onViewCreated")
        requireActivity().applyStatusBarHeight(statusBar)
        // Bound to viewLifecycleOwner, so the observer is removed with the view rather than with
        // the fragment, and a recreated view registers a fresh one.
        newHomeViewModel.coteries.observe(viewLifecycleOwner,
                Observer<Coterie> { t ->
                    t?.let { coterie ->
                        identifier = coterie.identifier
                        // identifier must be assigned before this point, because loadVipDetail,
                        // the cache subscription and every holder registration in doWhenIdentifier
                        // read it.
                        mVipViewModel.loadVipDetail(identifier)
                        // The counter is raised before subscribing, so the new stream's captured
                        // generation equals the current value and the older stream's no longer
                        // does.
                        val generation = ++detailGeneration
                        // Each emission for this identifier stores the detail, refreshes
                        // spaceName, rebuilds the theme and menus, reruns doWhenIdentifier and
                        // re-inserts the VIP row. The order matters because the menus format their
                        // titles with spaceName.
                        SingleCoterie.observeCoterie(identifier)
                                .applyNetSchedulers()
                                .takeWhile { generation == detailGeneration }
                                .subscribe { t ->
                                    t?.let {
                                        coterieDetail = it
                                        // An empty string is used when the space has no name. Menu
                                        // titles are built and later matched with the same value,
                                        // so both sides still agree.
                                        spaceName = coterieDetail?.space?.name?.toDisplayName() ?: ""
                                        applyTheme()
                                        // Runs on every detail emission, not once. The holder
                                        // registrations and the list rebuild therefore see the
                                        // newest identifier and cached state each time.
                                        doWhenIdentifier()
                                        // Applied after doWhenIdentifier has rebuilt the list, so
                                        // the VIP row is inserted into the fresh rows. A null
                                        // value, such as a VIP load still in flight, changes
                                        // nothing.
                                        updateVipItem(mVipViewModel.getVipDetailData().value)
                                    }
                                }.bindToFragmentLifecycle(this)
                    }
                })
        // 开启版本升级功能
        if (isSingleApp()) {
            // Update notices are observed only in single-app builds, the same condition under
            // which initSpace adds the version-check row.
            observeUpdates()
        }
    }

    /**
     * Set to true only by a tap on the new-version row. Until then, notices arriving from the
     * version view model are ignored here.
     */
    internal var updatePending = false
    private fun observeUpdates() {
        newVersionViewModel.updateNotice.observe(
                viewLifecycleOwner,
                Observer<UpdateNotice?> { t ->
                    if (updatePending) {
                        // Runs on every notice emission once updatePending is set, using the
                        // activity as the host for whatever the view model shows.
                        newVersionViewModel.showNoticeIfNeeded(requireActivity(), true)
                    }
                })
    }

    /**
     * While false, getUnreadCount may return a count; once true, it always returns null.
     */
    var ruleAccepted = false

    /**
     * Written from an IO coroutine in doWhenIdentifier. It holds 0 until that coroutine first
     * stores a result, which can be null.
     */
    internal var lastUnreadCount: Int? = 0

    /**
     * Reads the chat view model's current LiveData value instead of observing it. Examples: 3
     * gives 3, 0 gives 0, and a negative or missing value gives null, as does any value once
     * ruleAccepted is true.
     */
    private fun getUnreadCount(): Int? {
        val unreadCount = chatListViewModel.getUnreadCount().value
        return if (unreadCount != null && unreadCount >= 0 && !ruleAccepted) unreadCount else null
    }

    /**
     * Wires everything that needs the identifier. It subscribes to the rule-read flag, computes
     * the unread count off the main thread, registers one holder per row model type, attaches the
     * adapter and fills the list.
     */
    private fun doWhenIdentifier() {
        // Each emitted flag overwrites has_look_rules on the current detail object in place, then
        // rebuilds the list so buildNameSpan can add or drop the unread icon on the grades row.
        KeyValueStore.observe<Boolean>("hasReadRule")
                .subscribe { status ->
                    "222 ObserverBooleanStatus $status".logErrorDefaultTag()
                    coterieDetail?.me?.has_look_rules = status
                    initSpace()
                }.bindToFragmentLifecycle(this@CoterieSettingFragment)

        // LiveData.getValue may be read from any thread. The result is only stored in
        // lastUnreadCount; initSpace calls getUnreadCount again on the main thread for the
        // notification row.
        lifecycleScope.launch(Dispatchers.IO) {
            lastUnreadCount = getUnreadCount()
        }

        adapter.userSoleRegister()
        // Share row holder. A click on the share button toasts when the space is blocked and opens
        // the share flow when blocked is false.
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_share, CoterieShareHolder::class.java,
                object : MoreClickListener() {
                    override fun onItemClick(view: View, position: Int) {
                        when (view.id) {
                            R.id.share -> {
                                // let returns Unit, never null, so the run branch is reached only
                                // when there is no detail or blocked itself is null; both cases
                                // share as if unblocked.
                                coterieDetail?.space?.blocked?.let {
                                    if (it) {
                                        showToast(string(R.string.try_after_unblocked))
                                    } else {
                                        onShareClick()
                                    }
                                } ?: kotlin.run {
                                    onShareClick()
                                }
                            }
                        }
                    }
                }, mapOf("identifier" to identifier)
        ))
        // Any click on this holder opens member details for the current identifier, whatever the
        // position.
        adapter.register(NobleMemberHolder::class.java, object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                MemberDetailActivity.start(requireActivity(), identifier)
            }
        })
        // Every MeItem row shares itemClickListener, which branches on the id of the clicked view
        // rather than on position.
        adapter.register(RegisterItem(R.layout.layout_me_item, MeItemCard::class.java, itemClickListener))
        // These holders get no click listener here, only the identifier through their extra map.
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_normal, CoterieSettingItemHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_user, SettingItemUserViewHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_right_title, CoterieRightItemHolder::class.java, null, mapOf("identifier" to identifier)))
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_switch, CoterieSettingSwitchHolder::class.java, null, mapOf("identifier" to identifier)))
        // Title-row shortcuts branch on the ShortcutType stored in the clicked view's tag. A tag
        // matching no case does nothing.
        adapter.register(RegisterItem(R.layout.layout_coterie_setting_title, SettingItemTitleViewHolder::class.java,
                object : MoreClickListener() {
                    override fun onItemClick(view: View, position: Int) {
                        when (view.tag) {
                            ShortcutType.WORK_NOTICE -> {
                                UvwWorkNoticeActivity.start(requireActivity())
                            }
                            ShortcutType.COURSE -> {
                                // The course screen opens only when the detail has a space, which
                                // is passed along with true.
                                coterieDetail?.space?.apply { CoterieCoursesActivity.start(requireContext(), true, this) }
                            }
                            ShortcutType.ASKS -> {
                                AskListActivity.start(requireActivity())
                            }
                            ShortcutType.EVENT -> {
                                // The events screen opens only when CoterieEvent.from accepts the
                                // current space and returns a non-null value.
                                CoterieEvent.from(coterieDetail?.space)?.apply {
                                    CoterieEventsActivity.start(requireContext(), identifier)
                                }
                            }
                            ShortcutType.RESERVATIONS -> {
                                UvwPerksOrderListActivity.start(requireActivity(), null)
                            }
                            ShortcutType.FAVORITES -> {
                                // The space is required before favorites open, although the call
                                // itself passes only unlockNotCollection = false.
                                coterieDetail?.space?.apply {
                                    FavoritesListActivity.start(requireActivity(), unlockNotCollection = false)
                                }
                            }
                            ShortcutType.LIVE_VIDEOS -> {
                                CoterieLiveMessageActivity.start(requireActivity())
                            }
                        }
                    }
                }, mapOf("identifier" to identifier)))
        adapter.register(AppVersionViewHolder::class.java)
        // Attaches the adapter once every holder type is registered. initSpace then clears it and
        // loads the rows.
        adapter.attachTo(recyclerView)
        initSpace()
    }

    /**
     * Screenshot for shares. It draws the window's decor view into a bitmap as wide as the screen
     * and four fifths as high, shifted up by 24dp. Example: a width of 1080 px gives a 1080 x 864
     * bitmap that starts 24dp below the top of the window. ARGB_4444 uses two bytes per pixel,
     * about 1.87 MB before compression.
     */
    private fun buildShareThumb() {
        // When the fragment is detached, this returns silently and shareThumb stays null.
        val activity = this@CoterieSettingFragment.activity ?: return
        val rootView = activity.window.decorView
        val paddingTopDistance = MyApp.instance.dpToPx(24f)
        val bitmap = Bitmap.createBitmap(activity.getScreenWidth(), activity.getScreenWidth() * 4 / 5, Bitmap.Config.ARGB_4444)
        Canvas(bitmap).apply {
            // A negative translation moves the decor content up, so the top 24dp fall outside the
            // bitmap and the capture starts below them.
            translate(0f, -paddingTopDistance.toFloat())
            rootView.draw(this)
            translate(0f, paddingTopDistance.toFloat())
        }
        // Only the compressed bytes are kept; the bitmap itself is not stored in any field.
        shareThumb = bitmap.compressBitmapToBytes(125, true)
        Log.d(tag, "buildSpaceShareThumb")
    }

    /**
     * Puts the VIP row at list index 1, right after the space row that initSpace loads first. A
     * null detail, or a member who is not VIP while vipStatus is 0, leaves the list alone; without
     * vip data nothing is added either.
     */
    private fun updateVipItem(detail: VipDetail?) {
        detail?.apply {
            member?.apply {
                // When member is null, this check is skipped and the row can still be shown.
                if (!isVip && detail.vip?.vipStatus == 0) {
                    return
                }
            }
            vip?.let {
                // An existing VipDetail is looked up anywhere in the list, but replacement always
                // targets index 1, which is where loadData below inserts it.
                val vipDetailItem = adapter.list.filterIsInstance<VipDetail>().firstOrNull()
                vipDetailItem?.let {
                    adapter.replaceData(1, detail)
                } ?: kotlin.run {
                    try {
                        // After removeAllData with no cached coterie the list is empty, so
                        // inserting at 1 is out of range. That is the case the catch absorbs.
                        adapter.loadData(1, detail)
                    } catch (e: IndexOutOfBoundsException) {
                        //  index is out of bounds 直接拦截防止闪退
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Rebuilds every row from the SingleCoterie cache rather than from coterieDetail, so counters
     * changed in the cache, for example by increaseCount, appear here. The order of loadData calls
     * is the visual order. When the cache has no entry, the list stays empty, but the idle handler
     * is still registered.
     */
    private fun initSpace() {
        adapter.removeAllData()
        SingleCoterie.getCoterie(identifier)?.let { model ->
            // 头部基础信息
            GlideLoader.with(this)
                    .load("${model.space?.icon?.url}${ImageUrlUtils.ossResizeSuffixForView(icon)}")
                    .thumbnail(requireActivity().loadThumb())
                    .transform(CircleBorderTransformation(3f, color(R.color.color_FFFFFF)))
                    .into(icon)

            // The space row is loaded first so that it occupies index 0; updateVipItem relies on
            // that when it inserts at index 1.
            model.space?.let { adapter.loadData(it) }
            model.me?.role?.apply {
                // The space count row is shown only to admin and co_admin roles.
                if (this == UserRole.admin || this == UserRole.co_admin) {
                    adapter.loadData(SettingItemNormal(getString(R.string.space_count)))
                }
            }
            adapter.loadData(SettingItemNormal(getString(R.string.space_setting)))
            adapter.loadData(Line(2, 10f.dp2px()))
            adapter.loadData(SettingItemUser(model.space?.users_count?.toString() ?: "null",
                    backgroundColor = color(R.color.colorWindowHomeBg)))
            adapter.loadData(Line(2, 10f.dp2px()))
            // The label text depends on the build: the member card label for multi-space builds,
            // account info for single-app builds, with the nickname shown on the right.
            adapter.loadData(SettingItemRight(getString(if (!isSingleApp()) R.string.space_me_card else R.string.account_msg),
                    model.me?.nickname))

            if (isSingleApp()) {
                adapter.loadData(MeItem(icon = R.drawable.svg_wallet, label = getString(R.string.me_wallet), enter = true))
            }
            // The cache is read again. The course row is hidden only when the cached space marks
            // the user as admin, and shown when that flag is false, null or missing.
            val space = SingleCoterie.getCoterie(identifier)
            if (space == null || space.space?.me?.isAdmin != true) {
                adapter.loadData(SettingItemNormal(getString(R.string.me_course)))
            }
            adapter.loadData(SettingItemRight(getString(R.string.me_post), model.me?.topics_count?.toString()
                    ?: "null"))
            adapter.loadData(SettingItemRight(getString(R.string.me_like_and_favorite), model.me?.like_favorite_topics_count?.toString()
                    ?: "null"))
            // The grades value comes from buildNameSpan, so it gains an unread icon while the
            // rules have not been read.
            adapter.loadData(SettingItemRight(string(R.string.my_grades),
                    info = buildNameSpan(model.me?.title)))
            adapter.loadData(SettingItemRight(string(R.string.interactive_notice)))

            // Single-app builds get wallet-style personal rows: notifications, push settings, a
            // divider, about, version check and the version text. Other builds get the notice
            // switch and the desktop title instead.
            if (isSingleApp()) {
                // The unread count is read at build time. A null result, from a negative value or
                // an accepted rule, is passed through as is.
                adapter.loadData(MeItem(icon = R.drawable.svg_my_notication, label = getString(R.string.uvw_notification), unreadCount = getUnreadCount(), lineVisible = true))
                adapter.loadData(MeItem(icon = R.drawable.svg_notication, label = getString(R.string.push_settings)))
                adapter.loadData(Division(BGCOLor = color(R.color.colorWindowHomeBg), height = resources.getDimension(R.dimen.dimen_20).toInt(), bShowline = true, lineColor = color(R.color.color_ECECEC)))
                adapter.loadData(MeItem(icon = R.drawable.svg_praise_app, label = string(R.string.about_us)))
                adapter.loadData(MeItem(icon = R.drawable.svg_new_version_icon, label = getString(R.string.me_new_check2),
                        noticeDot = (activity != null && newVersionViewModel.getNewVersionData()?.value == true)))

                // Published builds show only "v" plus the version name. Other builds append the
                // version code in parentheses.
                if (AppUrlConfig.isPublish()) {
                    adapter.loadData("v${getVersionName()}")
                } else {
                    adapter.loadData("v${getVersionName()} (${getVersionCode()})")
                }
            } else {
                model.me?.let {
                    // The switch reflects the user's current notice setting and is added only when
                    // the detail has a me entry.
                    adapter.loadData(SettingItemSwitch(getString(R.string.space_new_notify), it.notice))
                }
                adapter.loadData(Line(2, 10f.dp2px()))
                // The desktop title row is added only when the space defines a theme colour, and
                // it is tinted with that colour.
                model.space?.theme_color?.let { themeColor ->
                    adapter.loadData(SettingItemTitle(getString(R.string.space_desktop), color = themeColor.color(),
                            align = 17f, backgroundColor = color(R.color.colorWindowHomeBg)))
                }
            }
        }

        // Registered once, on the queue of the calling thread, which here is the main thread. The
        // thumbnail therefore captures the screen at the first idle moment after the first list
        // build.
        if (idleCallback == null) {
            idleCallback = IdleCallback(WeakReference(this@CoterieSettingFragment))
            idleCallback?.let {
                Log.d(tag, "addIdleHandler")
                Looper.myQueue().addIdleHandler(it)
            }
        }
    }

    /**
     * Returns the installed package's versionName. It returns an empty string when the package
     * lookup throws, and null when the fragment has no context, because the safe-call chain then
     * skips the lookup.
     */
    private fun getVersionName(): String? {
        var pi: PackageInfo? = null
        try {
            // The empty-string fallback only matters when context is null, and in that case
            // packageManager is null too, so getPackageInfo is never called with it.
            pi = context?.packageManager?.getPackageInfo(context?.packageName ?: "",
                    0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return ""
        }

        return pi?.versionName
    }

    /**
     * Same lookup as getVersionName, returning the integer versionCode. It returns 0 when the
     * lookup throws and null when detached.
     */
    private fun getVersionCode(): Int? {
        var pi: PackageInfo? = null
        try {
            pi = context?.packageManager?.getPackageInfo(
                    context?.packageName ?: "",
                    0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return 0
        }

        return pi?.versionCode
    }


    /**
     * When has_look_rules is exactly false, it appends a space and lays an unread icon over that
     * last character. Example: "Lv3" becomes "Lv3 " with the span on 3..4, and null becomes " "
     * with the span on 0..1. When the flag is true, or there is no detail, it returns the text as
     * is, or a single space for null.
     */
    private fun buildNameSpan(s: String?): SpannableString {
        if (coterieDetail?.me?.has_look_rules == false) {
            val text = if (s != null) {
                SpannableString("$s ")
            } else {
                SpannableString(" ")
            }
            val drawable = requireActivity().getSvgDrawable(R.drawable.svg_notice_unread)
            // An ImageSpan draws its drawable within the drawable's bounds, which default to
            // empty. Setting them to the intrinsic size makes the icon visible.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            val span = VerticalOffsetImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)
            // The span covers only the trailing space added above, so the visible text is never
            // replaced by the icon.
            text.setSpan(span, text.length - 1, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return text
        }

        return if (s != null) SpannableString(s) else SpannableString(" ")
    }

    /**
     * Picks the paid or free menu builder, then paints the header views from the space theme
     * colour, installs the toolbar's more item outside single-app builds, and hooks the
     * header-icon animation to app bar scrolling.
     */
    private fun applyTheme() {
        // kind is a String. Elvis binds tighter than ==, so a null kind yields KindMode.free,
        // which never equals a String; spaces without a kind get the member menu.
        if (coterieDetail?.space?.kind ?: KindMode.free == KindMode.pay.name) {
            showOwnerMenu()
        } else {
            showMemberMenu()
        }
        coterieDetail?.apply {
            space?.theme_color?.run {
                appbar.background = createGradientDrawable(covert())
                statusBar.background = createGradientDrawable(covert())
                toolbar.background = createGradientDrawable(covert())
                if (!isSingleApp()) {
                    toolbar.run {
                        // The menu is cleared before inflating, so repeated applyTheme calls do
                        // not pile up duplicate more items.
                        menu.clear()
                        inflateMenu(R.menu.toolbar_more)
                        setOnMenuItemClickListener {
                            // The dialog is shown only when it is not already added, which ignores
                            // repeated taps. With no dialog built yet, the tap is consumed and
                            // nothing opens.
                            feedDialog?.run {
                                if (!isAdded) {
                                    show(this@CoterieSettingFragment.childFragmentManager, "settingDialog")
                                }
                            }
                            true
                        }
                    }
                }
                appbar.addOnOffsetChangedListener(appBarListener)
            }
            appbar.addOnOffsetChangedListener(appBarListener)
        }
    }

    /**
     * Chooser shown to paid-space admins or authorized members before sharing: share the space, or
     * send a free invite.
     */
    var shareMenuDialog: ListDialog? = null

    /**
     * Reads me and space from the cache at tap time, then asks whether unaudited_invitation is
     * authorized. An admin or an authorized user of a paid space gets the chooser; everyone else
     * goes straight to the share sheet.
     */
    fun onShareClick() {
        val spaceDetail = SingleCoterie.getCoterie(identifier)
        val me = spaceDetail?.me
        val space = SingleCoterie.getCoterie(identifier)?.space

        mPermissionViewModel.checkPermission(identifier, null, Permissions.unaudited_invitation.name, true) { permissionResponse: GetPermissionByNameResponse ->
            if (me?.role == UserRole.admin || permissionResponse.is_authorized) {
                if (space?.kind == KindMode.pay.name) {
                    val itemCallback = object : MoreClickListener() {
                        override fun onItemClick(view: View, position: Int) {
                            // A hard cast: every item in this dialog is registered with
                            // MenuFeedCard and loaded as a Menu, so the tag holds a Menu.
                            val menu = view.tag as Menu
                            shareMenuDialog?.dismiss()
                            // Branches on the title text against the same string resources used to
                            // build the items. The cancel item matches neither and falls through
                            // to else after dismissing.
                            when (menu.title) {
                                string(R.string.share_space) -> {
                                    shareFromPermission(permissionResponse, space)
                                }
                                string(R.string.invite_free) -> {
                                    coterieDetail?.space?.let { space ->
                                        ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE.name, ShareCoterie(space)))
                                    }
                                }
                                else -> {}
                            }
                        }
                    }

                    // The share item is always present. The free invite is added only when the
                    // space's own me entry is admin and WeChat is installed. The cancel item
                    // always comes last.
                    shareMenuDialog = ListDialog.newInstance().apply {
                        onPageError()
                                .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, itemCallback))

                        // The object returned by onPageError() serves as the dialog's list
                        // adapter: the card holder is registered on it and the menu rows are
                        // loaded into it.
                        val menuAdapter = onPageError().apply {
                            loadData(Menu(string(R.string.share_space)))
                            if (space?.me?.role == UserRole.admin) {
                                if (space?.kind == KindMode.pay.name) {
                                    if (AppInstallChecker.isWeChatInstalled()) {
                                        loadData(Menu(string(R.string.invite_free)))
                                    }
                                }
                            }
                        }
                        // loadLine runs between the options and the cancel item, so whatever it
                        // adds sits between them.
                        loadLine(menuAdapter)
                        menuAdapter.loadData(Menu(string(R.string.cancel), color(R.color.color_758C94)))
                    }

                    shareMenuDialog?.run {
                        show(this@CoterieSettingFragment.childFragmentManager, "inviteDialog")
                    }
                } else {
                    shareFromPermission(permissionResponse, space)
                }
            } else {
                shareFromPermission(permissionResponse, space)
            }
        }
    }

    /**
     * Builds the channel list before showing the sheet. INVITE_FREE stays only for an authorized
     * user, a question or permission join mode, and a non-single-app build. GIVE_VIP stays only
     * with vip data, vipBlock 1, an admin user and a join mode other than nobody. Example:
     * authorized plus question mode in a single-app build drops INVITE_FREE.
     */
    private fun shareFromPermission(permissionResponse: GetPermissionByNameResponse, space: Coterie?) {
        val showAuth = permissionResponse.is_authorized && (space?.new_join_mode == JoinMode.question.name || space?.new_join_mode == JoinMode.permission.name)
        // shareChannels() must return a mutable collection, since entries are removed from it
        // before the sheet is built.
        val shareItems = ShareDispatcher().shareChannels().apply {
            if (!showAuth || isSingleApp()) {
                remove(ShareTo.INVITE_FREE.name)
            }
        }

        val showGiveVip = coterieDetail?.vip != null && coterieDetail?.vip?.vipBlock == 1 &&
                coterieDetail?.me?.role == UserRole.admin && coterieDetail?.space?.new_join_mode != JoinMode.nobody.name
        if (!showGiveVip) {
            shareItems.remove(ShareTo.GIVE_VIP.name)
        }
        shareDialog = ShareTopicDialog(requireActivity(), shareItems, true)
        shareDialog?.show()
        // The listener is set after show, so the sheet's clicks reach onShareSelected on this
        // fragment.
        shareDialog?.setListener(this@CoterieSettingFragment)
    }


    /**
     * Dismisses the sheet first, then needs both an icon URL and a space; without either, it
     * returns without sharing. Each channel maps to a share type and payload.
     */
    override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
        shareDialog?.dismiss()
        val icon = coterieDetail?.space?.icon?.url ?: return
        val space = coterieDetail?.space ?: return
        when (data.shareTo) {
            ShareTo.WECHAT.name -> {
                // Paid spaces build the card on an IO coroutine behind a loading indicator and
                // share even when shareThumb is still null. Free spaces share synchronously but
                // require the thumbnail.
                if (space.kind == KindMode.pay.name) {
                    showLoading(true)
                    lifecycleScope.launch(Dispatchers.IO) {
                        val shareCoterie = ShareCoterie(space, thumb = shareThumb).apply {
                            inviteName = coterieDetail?.me?.nickname ?: ""
                        }
                        // Hiding the loading view and starting the share touch the UI, so they
                        // switch back to the main dispatcher.
                        withContext(Dispatchers.Main) {
                            showLoading(false)
                            ShareDispatcher().share(ShareData(data.shareTo, ShareType.MINI_PROGRAM.name, shareCoterie))
                        }
                    }
                } else {
                    // Returns silently, with no toast, when the idle handler has not produced a
                    // thumbnail yet.
                    val thumb = shareThumb ?: return
                    ShareDispatcher().share(ShareData(
                            data.shareTo,
                            ShareType.MINI_PROGRAM.name,
                            ShareCoterie(space, thumb = thumb).apply { inviteName = coterieDetail?.me?.nickname ?: "" }
                    ))
                }
            }
            // Moments always share as a link and pass whatever thumbnail exists, possibly null.
            ShareTo.WECHAT_MOMENT.name -> {
                showLoading(true)
                lifecycleScope.launch(Dispatchers.IO) {
                    val shareCoterie = ShareCoterie(space, thumb = shareThumb)
                    withContext(Dispatchers.Main) {
                        showLoading(false)
                        ShareDispatcher().share(ShareData(data.shareTo, ShareType.LINK.name, shareCoterie))
                    }
                }
            }
            ShareTo.QQ.name -> {
                // QQ, Weibo, Twitter and Facebook get the activity through a WeakReference; the
                // WeChat paths create ShareDispatcher without one.
                ShareDispatcher(WeakReference(requireActivity())).share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.WEIBO.name -> {
                ShareDispatcher(WeakReference(requireActivity())).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.TWITTER.name -> {
                ShareDispatcher(WeakReference(requireActivity())).share(ShareData(ShareTo.TWITTER.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.FACEBOOK.name -> {
                ShareDispatcher(WeakReference(requireActivity())).share(ShareData(ShareTo.FACEBOOK.name, ShareType.LINK.name, ShareCoterie(space)))
            }
            ShareTo.QR_CODE.name -> {
                // Records a share event for this identifier before opening the QR code screen for
                // the space.
                BehaviorShareHelper.recordShare(identifier, 14)
                CoterieQRCodeShareActivity.start(requireActivity(), space.identifier)
            }
            ShareTo.COPY_URL.name -> {
                BehaviorShareHelper.recordShare(identifier, 15)
                // Copies the space's share URL to the system clipboard, then confirms with a
                // toast.
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE).let {
                    val content: ClipboardManager = it as ClipboardManager
                    content.setText(space.shareUrl)
                    requireActivity().showToastOn(resources.getString(R.string.copy_success))
                }
            }
            ShareTo.INVITE_FREE.name -> {
                // The free invite from the sheet uses the question-invite mini-program type,
                // unlike the chooser's invite, which uses OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE.
                ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name, ShareCoterie(space)))
            }
            ShareTo.GIVE_VIP.name -> {
                // Opens the give-VIP dialog in the child fragment manager. Confirming shares a
                // plain mini-program card of the space.
                val fm = childFragmentManager
                GiveVipDialog.newInstance().let { dialog ->
                    dialog.confirmListener = {
                        ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.MINI_PROGRAM.name, ShareCoterie(space)))
                    }
                    dialog.show(fm, GiveVipDialog::class.java.simpleName)
                }
            }
        }
    }

    override fun onDestroyView() {
        logDebug("onDestroyView", "CoterieSettingFragment , onDestroyView")
        // A dialog still showing is attached to the activity window. Dismissing it with the view
        // keeps it from outliving the page.
        if (shareDialog?.isShowing == true) {
            shareDialog?.dismiss()
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        logDebug("viewModelScope", "onDestroy")
    }

    /**
     * Builds feedDialog for spaces whose kind is not paid, with leaveListener. It returns early
     * without replacing the old dialog when me or users_count is missing. Admin alone gets
     * dissolve. Admin with others gets exit only if blocked, otherwise transfer and exit.
     * Non-admins get report and exit. Every variant ends with a line and cancel.
     */
    private fun showMemberMenu() {
        val me = coterieDetail?.me ?: return
        val usersCount = coterieDetail?.space?.users_count ?: return
        if (me.role == UserRole.admin) {
            if (usersCount == 1) {
                feedDialog = ListDialog.newInstance().apply {
                    onPageError()
                            .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, leaveListener))
                    val menuAdapter = onPageError().apply {
                        // Titles are formatted with spaceName now and matched by the listener
                        // later with the then-current spaceName. The subscription updates
                        // spaceName before calling applyTheme so the two agree.
                        loadData(Menu(String.format(string(R.string.dissolve_space), spaceName),
                                color(R.color.colorAccent)))
                    }
                    loadLine(menuAdapter)
                    menuAdapter.loadData(Menu(
                            string(R.string.cancel),
                            color(R.color.color_758C94)
                    ))
                }
            } else {
                val space = coterieDetail?.space ?: return
                feedDialog = ListDialog.newInstance().apply {
                    onPageError()
                            .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, leaveListener))

                    val menuAdapter = onPageError().apply {
                        if (space.blocked) {
                            loadData(Menu(String.format(string(R.string.exit_space), spaceName),
                                    color(R.color.colorAccent)))
                        } else {
                            loadData(Menu(string(R.string.transfer_space),
                                    color(R.color.colorAccent)))
                            loadData(Menu(String.format(string(R.string.exit_space), spaceName),
                                    color(R.color.colorAccent)))
                        }
                    }
                    loadLine(menuAdapter)
                    menuAdapter.loadData(Menu(
                            string(R.string.cancel),
                            color(R.color.color_758C94)
                    ))
                }
            }
        } else {
            feedDialog = ListDialog.newInstance().apply {
                onPageError()
                        .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, leaveListener))

                val menuAdapter = onPageError().apply {
                    loadData(Menu(String.format(string(R.string.report_space), spaceName)))
                    loadData(Menu(String.format(string(R.string.exit_space), spaceName),
                            color(R.color.colorAccent)))
                }
                loadLine(menuAdapter)
                menuAdapter.loadData(Menu(
                        string(R.string.cancel),
                        color(R.color.color_758C94)
                ))
            }
        }
    }

    /**
     * Paid-space variant wired to dissolveListener. Admin alone gets dissolve, admin with other
     * members gets exit, and non-admins get report and exit. There is no transfer entry in any
     * branch.
     */
    private fun showOwnerMenu() {
        val me = coterieDetail?.me ?: return
        val usersCount = coterieDetail?.space?.users_count ?: return
        if (me.role == UserRole.admin) {
            if (usersCount == 1) {
                feedDialog = ListDialog.newInstance().apply {
                    onPageError()
                            .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, dissolveListener))


                    val menuAdapter = onPageError().apply {
                        loadData(Menu(String.format(string(R.string.dissolve_space), spaceName),
                                color(R.color.colorAccent)))
                    }
                    loadLine(menuAdapter)
                    menuAdapter.loadData(Menu(
                            string(R.string.cancel),
                            color(R.color.color_758C94)
                    ))
                }
            } else {
                feedDialog = ListDialog.newInstance().apply {
                    onPageError()
                            .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, dissolveListener))

                    val menuAdapter = onPageError().apply {
                        loadData(Menu(String.format(string(R.string.exit_space), spaceName),
                                color(R.color.colorAccent)))
                    }
                    loadLine(menuAdapter)
                    menuAdapter.loadData(Menu(
                            string(R.string.cancel),
                            color(R.color.color_758C94)
                    ))
                }
            }
        } else {
            feedDialog = ListDialog.newInstance().apply {
                onPageError()
                        .register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, dissolveListener))

                val menuAdapter = onPageError().apply {
                    loadData(Menu(String.format(string(R.string.report_space), spaceName)))
                    loadData(Menu(String.format(string(R.string.exit_space), spaceName),
                            color(R.color.colorAccent)))
                }
                loadLine(menuAdapter)
                menuAdapter.loadData(Menu(
                        string(R.string.cancel),
                        color(R.color.color_758C94)
                ))
            }
        }
    }

    /**
     * Shared by all MeItem rows and branches on the id of the clicked view. The version-check case
     * raises updatePending before starting the check so that the notice it produces is shown by
     * observeUpdates.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.wallet -> {
                    WalletActivity.start(requireContext(), identifier)
                }
                R.id.an_icon -> {
                    AppInfoActivity.start(requireActivity())
                }

                R.id.push_settings -> {
                    PushSettingsActivity.launch(requireActivity())
                }

                R.id.new_check -> {
                    updatePending = true
                    newVersionViewModel.checkUpdate()
                }

                R.id.uvw_notification -> {
                    UvwExchangeNotificationActivity.start(requireActivity())
                }
            }
        }
    }


    /**
     * Header icon geometry, computed on first use. Each provider object is itself a function, so
     * calling it returns the pixel value for a fixed dp amount: widths 28 to 64dp, tops 10 to
     * 51dp, minimum left 36dp.
     */
    private val minWidth: Int by lazy {
        MinWidthProvider()
    }
    private val maxWidth: Int by lazy {
        MaxWidthProvider()
    }
    private val minTop: Int by lazy {
        MinTopProvider()
    }
    private val maxTop: Int by lazy {
        MaxTopProvider()
    }
    private val minLeft: Int by lazy {
        MinLeftProvider()
    }
    /**
     * Half the screen width in pixels, used to centre the collapsed icon.
     */
    private val halfScreen: Int by lazy {
        requireActivity().getScreenWidth() / 2
    }

    /**
     * Maps the collapse fraction, |offset| / totalScrollRange with 0 expanded and 1 collapsed,
     * onto the icon's size and margins. Example at 0.5: width 28 + 36 × 0.5 = 46dp and top 10 + 41
     * × 0.5 = 30.5dp. Left moves from 36dp when expanded to halfScreen minus half the width when
     * collapsed, which centres the 28dp icon.
     */
    private val appBarListener = object : AppBarStateChangeListener() {
        override fun onScrollOffset(i: Int) {

            val absPosition = abs(i).toFloat()
            val percent = absPosition / appbar.totalScrollRange.toFloat()
            val ivCrop = icon_shadow
            // The shadow is visible only when the bar is fully expanded; any scroll hides it. The
            // visibility checks skip redundant assignments on every offset callback.
            if (percent == 0f) {
                if (ivCrop.visibility != View.VISIBLE) {
                    ivCrop.visibility = View.VISIBLE
                }
            } else {
                if (ivCrop.visibility != View.GONE) {
                    ivCrop.visibility = View.GONE
                }
            }

            val distanceWidth = minWidth + (maxWidth - minWidth) * (1 - percent)
            val distanceMarginTop = minTop + (maxTop - minTop) * (1 - percent)
            // Left margin is interpolated towards the centre using the current width, so the icon
            // stays centred as it shrinks. At percent 1, left equals halfScreen minus width / 2.
            val leftOffset = minLeft + ((halfScreen - minLeft - distanceWidth.toInt() / 2)) * percent
            //调整logo的大小
            val marginTop = distanceMarginTop.toInt()
            val marginLeft = leftOffset.toInt()
            val logoWidth = distanceWidth.toInt()
            val ivSpaceIcon = icon
            ivSpaceIcon.apply {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    width = logoWidth
                    height = logoWidth
                    topMargin = marginTop
                    leftMargin = marginLeft
                }
                // Assigning layoutParams back to the view makes it request a new layout, so the
                // changed size and margins take effect.
                layoutParams = layoutParams
            }
        }

        override fun onStateChanged(appBarLayout: AppBarLayout?, state: State?) {
            // Not implemented
        }

    }

    /**
     * 处理更多按钮操作
     */
    private val leaveListener = object : MoreClickListener() {
        // Used by the free-space menus. A tag that is not a Menu is ignored. The dialog is
        // dismissed before acting, and the title decides: transfer, exit with confirmation,
        // report, or dissolve with confirmation.
        override fun onItemClick(view: View, position: Int) {
            val menu = view.tag as? Menu ?: return
            feedDialog?.dismiss()
            when (menu.title) {
                string(R.string.transfer_space) -> {
                    // The transfer screen is started for a result, with the space's own
                    // identifier, and only when the detail has one.
                    coterieDetail?.space?.identifier?.let { identifier ->
                        TransferSpaceActivity.startForResult(requireActivity(), identifier)
                    }

                }
                // The title is matched against the current spaceName, so a menu built under an
                // older name matches nothing here.
                String.format(string(R.string.exit_space), spaceName) -> {
                    AlertDialog.Builder(requireActivity())
                            .setTitle(String.format(string(R.string.exit_space), spaceName))
                            .setMessage(R.string.not_course_warning)
                            .setPositiveButton(R.string.yes) { _, _ ->
                                leave(identifier)
                            }
                            .setNegativeButton(R.string.no, null)
                            .show()
                }
                String.format(string(R.string.report_space), spaceName) -> {
                    // Inside apply, identifier resolves to the space's own identifier, not the
                    // fragment field, so the report targets that space.
                    coterieDetail?.space?.apply {
                        val fm = childFragmentManager
                        ReportDialog.newInstance(
                                id = identifier,
                                boundary = Permissions.boundary.name,
                                notifyKey = "Coterie"
                        ).show(fm) {}
                    }
                }
                String.format(string(R.string.dissolve_space), spaceName) -> {
                    AlertDialog.Builder(requireActivity())
                            .setTitle(String.format(string(R.string.dissolve_space), spaceName))
                            .setMessage(R.string.dissolve_space_message)
                            .setPositiveButton(R.string.yes) { _, _ ->
                                deleteSpace()
                            }
                            .setNegativeButton(R.string.no, null)
                            .show()
                }
            }
        }
    }

    /**
     * Sends the exit request. On completion, a supplied block runs instead of the default; the
     * default, only with a cached space, dispatches the exit to the coterie cache, toasts, and
     * posts CoterieHolder to EventBus.
     */
    internal fun leave(identifier: String, block: (() -> Unit)? = null) {
        coteOperationViewModel.exitSpace(identifier) {
            // invoke returns Unit, which is non-null, so the default branch runs only when no
            // block was passed.
            block?.invoke() ?: kotlin.run {
                coterieDetail?.space?.let { space ->
                    SingleCoterie.dispatch(CoterieAction.CoterieExit(identifier))
                    requireActivity().showToastOn(string(R.string.operation_succeed))
                    // Launched in lifecycleScope, so the post is skipped once the fragment's
                    // lifecycle is destroyed.
                    lifecycleScope.launch {
                        EventBus.getDefault().post(CoterieHolder(space))
                    }
                }
            }
        }
    }

    /**
     * Requires the detail's space identifier; with no detail loaded, nothing is sent.
     */
    internal fun deleteSpace() {
        coterieDetail?.space?.identifier?.let { identifier ->
            coteOperationViewModel.deleteCoterie(identifier) {
                // Runs only if the cached space still exists when deletion returns. The toast comes
                // first: the home screen's handler of CoterieHolder takes this tab away. It posts
                // CoterieHolder before dispatching the exit action.
                coterieDetail?.space?.apply {
                    requireActivity().showToastOn(string(R.string.dissolve_success))
                    EventBus.getDefault().post(CoterieHolder(this))
                    // The explicit label is needed here: inside apply, a bare identifier would
                    // resolve to the space's own property rather than this fragment's field.
                    SingleCoterie.dispatch(CoterieAction.CoterieExit(this@CoterieSettingFragment.identifier))
                }
            }
        }

    }

    /**
     * Fragment-scoped; getUnreadCount reads its unread LiveData value.
     */
    private val chatListViewModel by lazy {
        ViewModelProvider(this)[ChatListViewModel::class.java]
    }

    private val systemViewModel by lazy {
        ViewModelProvider(this)[SystemViewModel::class.java]
    }

    /**
     * Activity-scoped and created through a factory that supplies an UpdateRepository. Its update
     * notices and new-version flag are shared with other fragments of the same activity.
     */
    private val newVersionViewModel by lazy {
        ViewModelProviders.of(requireActivity(), CheckNewVersionViewModel.CheckNewVersionViewModelFactory(UpdateRepository()))
                .get(CheckNewVersionViewModel::class.java)
    }

    /**
     * Delegates.observable calls its callback after every assignment, even of an equal value, so
     * each BadgeCount event rebinds the whole list.
     */
    private var applyUserCount by Delegates.observable(0) { _, _, _ ->
        adapter.notifyDataSetChanged()
    }
    /**
     * Starts empty and is replaced by each coterie the activity emits; row registrations and
     * requests read whatever value it holds at that moment.
     */
    var identifier by Delegates.observable("") { _, _, _ -> }
    /**
     * One adapter for the page's lifetime; initSpace clears and refills it instead of creating a
     * new one.
     */
    val adapter = MoreAdapter()
    /**
     * Display name used both to format menu titles and to match them on click.
     */
    internal var spaceName = ""
    /**
     * Used by the paid-space menus. All branches run inside coterieDetail?.space?.apply, so clicks
     * do nothing until a detail with a space is loaded, and identifier there means the space's
     * identifier.
     */
    private val dissolveListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val menu = view.tag as? Menu ?: return
            feedDialog?.dismiss()

            coterieDetail?.space?.apply {
                when (menu.title) {
                    String.format(string(R.string.exit_space), spaceName) -> {
                        AlertDialog.Builder(requireActivity())
                                .setTitle(String.format(string(R.string.exit_space), spaceName))
                                .setMessage(R.string.not_course_warning)
                                .setPositiveButton(R.string.yes) { _, _ ->
                                    leave(identifier)
                                }
                                .setNegativeButton(R.string.no, null)
                                .show()
                    }
                    String.format(string(R.string.report_space), spaceName) -> {
                        val fm = childFragmentManager
                        ReportDialog.newInstance(
                                id = identifier,
                                boundary = Permissions.boundary.name,
                                notifyKey = "Coterie"
                        ).show(fm) { }
                    }
                    String.format(string(R.string.dissolve_space), spaceName) -> {
                        AlertDialog.Builder(requireActivity())
                                .setTitle(String.format(string(R.string.dissolve_space), spaceName))
                                .setMessage(R.string.dissolve_space_message)
                                .setPositiveButton(R.string.yes) { _, _ ->
                                    deleteSpace()
                                }
                                .setNegativeButton(R.string.no, null)
                                .show()
                    }
                }
            }
        }
    }

    private val userViewModel by lazy {
        ViewModelProvider(this)[UserViewModel::class.java]
    }

    /**
     * EventBus delivers these on the main thread, which these handlers need because they rebuild
     * views and the adapter. A label update re-themes the page and rebuilds the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceUpdateEvent(event: IdentifierLabel) {
        Log.d("MyEventBus", "${javaClass.name} TopicLabelUpdateEvent $event")
        applyTheme()
        initSpace()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceMeUpdateEvent(event: UserInfoHolder) {
        Log.d("MyEventBus", "${javaClass.name} SpaceMeUpdateEvent $event")
        initSpace()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transferSpaceEvent(event: PlaceholderEvent) {
        Log.d("MyEventBus", "${javaClass.name} TransferSpaceEvent $event")
        applyTheme()
        initSpace()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun userRemoveEvent(event: UserInfoCarrier) {
        Log.d("MyEventBus", "${javaClass.name} UserRemoveEvent $event")
        initSpace()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun joinSpaceEvent(event: BadgeCount) {
        Log.d("MyEventBus", "${javaClass.name} JoinSpaceEvent $event")
        // A null count becomes 0. The assignment itself triggers the full rebind through
        // applyUserCount's observer.
        applyUserCount = event.count ?: 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun increaseCount(event: TopicAction) {
        "increaseCount ${event.remark} identifier = $identifier".logErrorDefaultTag()
        if (event.remark != identifier) {
            return
        }

        // Returns quietly when the coterie or its me entry is not cached, so the counter is
        // neither changed nor saved.
        val coterieDetailResponse = SingleCoterie.getCoterie(identifier) ?: return
        val info = coterieDetailResponse.me ?: return
        // Compares by enum name, so any other operation leaves the counter alone but still reaches
        // the save below.
        when (event.operation.name) {
            TopicOperation.LIKE.name -> {
                info.like_favorite_topics_count++
            }
            TopicOperation.UN_LIKE.name -> {
                info.like_favorite_topics_count--
            }
            TopicOperation.UN_FAVORITE.name -> {
                info.like_favorite_topics_count--
            }
            TopicOperation.FAVORITE.name -> {
                info.like_favorite_topics_count++
            }
        }
        FeedCoterieCacheWriter.saveCoterieDetail(identifier, coterieDetailResponse)
    }

    /**
     * Forwards every result to the child fragments that are still added, such as dialogs shown
     * through childFragmentManager, so they receive results that arrive at this fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragments = childFragmentManager.fragments
        fragments.forEach {
            if (it.isAdded) it.onActivityResult(requestCode, resultCode, data)
        }
    }


    // 空间设置菜单的点击处理：转让、解散、举报、退出
    inner class ReportMenuHandler : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // dismissAllowingStateLoss still dismisses after the host's state has been saved,
            // where a plain dismiss would throw.
            feedDialog?.dismissAllowingStateLoss()
            // A hard cast: this handler assumes every clicked item carries a Menu tag.
            val ssItem = view.tag as Menu
            when {
                ssItem.title == string(R.string.transfer_space) -> {
                    // Opens the user picker in admin selection mode for this fragment's
                    // identifier, with no extra argument.
                    UserSelectActivity.start(
                        requireActivity(),
                        this@CoterieSettingFragment.identifier,
                        null,
                        UserSelectActivity.adminType
                    )
                }
                ssItem.title == String.format(
                    string(R.string.dissolve_space),
                    spaceName
                ) -> {
                    // Dissolving asks for confirmation first; deleteSpace runs only from the sure
                    // button.
                    val dialog = AskDialog.create()
                    dialog.title = (
                        String.format(
                            string(R.string.dissolve_space),
                            spaceName
                        )
                    )
                    dialog.message = string(R.string.dissolve_space_info)
                    dialog.sureClick {
                        deleteSpace()
                    }
                    dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                }
                ssItem.title == String.format(
                    string(R.string.report_space),
                    spaceName
                ) -> {
                    // identifier is a non-null String, so also always runs its block; i is the
                    // fragment's identifier.
                    identifier?.also { i ->
                        val dialog = ListDialog.create()
                        val reportHandler = dialog.onPageError()
                        reportHandler.register(
                            RegisterItem(
                                R.layout.layout_menu_feed,
                                MenuFeedCard::class.java,
                                ReportOptionListener(
                                    reportHandler,
                                    requireActivity() as AppCompatActivity,
                                    null,
                                    i,
                                    dialog
                                )
                            )
                        )
                        // The six report reasons come first, then a divider and a line, then
                        // cancel. ReportOptionListener receives the same adapter and dialog so it
                        // can read the clicked row and close the dialog.
                        reportHandler.loadData(Menu(MyApp.instance.string(R.string.report_1)))
                        reportHandler.loadData(Menu(MyApp.instance.string(R.string.report_2)))
                        reportHandler.loadData(Menu(MyApp.instance.string(R.string.report_3)))
                        reportHandler.loadData(Menu(MyApp.instance.string(R.string.report_4)))
                        reportHandler.loadData(Menu(MyApp.instance.string(R.string.report_5)))
                        reportHandler.loadData(Menu(MyApp.instance.string(R.string.report_6)))
                        reportHandler.loadData(Division(color(R.color.colorWindowBg), MyApp.instance.dp2px(10f), false))
                        reportHandler.loadData(Line(1, MyApp.instance.dp2px(3f)))
                        reportHandler.loadData(
                            Menu(
                                MyApp.instance.string(R.string.cancel),
                                MyApp.instance.color(R.color.color_758C94)
                            )
                        )
                        dialog.show(childFragmentManager, ListDialog::class.java.simpleName)
                    }
                }
                ssItem.title == String.format(
                    string(R.string.exit_space),
                    spaceName
                ) -> {
                    // Returns without feedback when me or users_count is missing from the detail.
                    val me = coterieDetail?.me ?: return

                     val usersCount = coterieDetail?.space?.users_count ?: return

                     if (me.role == UserRole.admin) {
                         if (usersCount > 1) {
                             // 成员大于 1 人时，管理员不能退出
                             val dialog = AskDialog.create()
                             dialog.title = (
                                 String.format(
                                     string(R.string.exit_space),
                                     spaceName
                                 )
                             )
                             // The single-button dialog only informs; it offers no action.
                             dialog.message = string(R.string.exit_space_admin_info)
                             dialog.singleButton = true
                             dialog.show(childFragmentManager, AskDialog::class.java.simpleName)

                         } else {
                             // An admin who is the only member gets no dialog from this branch.
                             return
                         }
                     } else {
                         // 普通用户退出
                         if (coterieDetail?.space?.name == null || coterieDetail?.space?.name == null) {
                             return
                         }
                         val id = coterieDetail?.space?.identifier ?: return
                         val dialog = AskDialog.create()
                         dialog.title = String.format(string(R.string.exit_space), spaceName)
                         dialog.message = string(R.string.exit_space_ask)
                         dialog.sureClick {
                             quitSpace(id)
                         }

                         dialog.show(
                             childFragmentManager,
                             AskDialog::class.java.simpleName
                         )
                     }


                }
                ssItem.title == string(R.string.cancel) -> {
                }
            }
        }
    }

    /**
     * Helper bound to a fragment instance. It opens a share sheet for the app itself and provides
     * a MeItem type check and a WeChat-opening action.
     */
    class CoterieSettingItemListener(val fragment: CoterieSettingFragment) {

        val meItemPredicate: (Any?) -> Boolean = { it is MeItem }

        fun showShareDialog(view: View) {
            // Without a QR code URL for the space, no sheet is shown.
            if ((fragment.coterieDetail?.space?.qrcode_url) == null) return

            val dialog = ShareTopicDialog(fragment.requireActivity(), ShareDispatcher().getLinkShareTargets(), true)
            dialog.setOnShareItemClick(ShareSelectListener(dialog, fragment.requireActivity(), this))

            dialog.show(fragment.childFragmentManager, AskDialog::class.java.simpleName)
        }

        /**
         * Handles the app-link sheet. Every channel shares ShareApp rather than the space. Copy
         * places the app base URL on the clipboard. Channels that need an activity skip silently
         * when the fragment is detached.
         */
        class ShareSelectListener(
            private val dialog: ShareTopicDialog,
            private val context: Context,
            private val listener: CoterieSettingItemListener
        ) : ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {
            @SuppressLint("SwitchIntDef")
            override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
                // The sheet is dismissed before dispatching, whichever channel was picked.
                dialog.dismiss()

                when (data.shareTo) {
                    ShareTo.WECHAT.name -> {
                        ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.LINK.name, app = ShareApp()))
                    }
                    ShareTo.WECHAT_MOMENT.name -> {
                        ShareDispatcher().share(ShareData(ShareTo.WECHAT_MOMENT.name, ShareType.LINK.name, app = ShareApp()))
                    }
                    ShareTo.QQ.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, app = ShareApp()))
                        }
                    }
                    ShareTo.WEIBO.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, app = ShareApp()))
                        }
                    }
                    ShareTo.COPY_URL.name -> {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                        clipboard.setText(AppUrlConfig.uvwAppBaseUrl)
                        ToastUtils.show(context, context.getString(R.string.copy_success))
                    }
                    ShareTo.MORE.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(
                                ShareData(
                                    ShareTo.MORE.name,
                                    ShareType.LINK.name,
                                    app = ShareApp()
                                )
                            )
                        }
                    }
                    ShareTo.FACEBOOK.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(
                                ShareData(
                                    ShareTo.FACEBOOK.name,
                                    ShareType.LINK.name,
                                    app = ShareApp()
                                )
                            )
                        }
                    }
                    ShareTo.TWITTER.name -> {
                        listener.fragment.activity?.let {
                            ShareDispatcher(WeakReference(it)).share(
                                ShareData(
                                    ShareTo.TWITTER.name,
                                    ShareType.LINK.name,
                                    app = ShareApp()
                                )
                            )
                        }
                    }
                }
            }
        }

        /**
         * Opens WeChat through the OPEN_WECHAT share type with an app payload.
         */
        val weChatShareAction: () -> Unit = {
            ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT.name, app = ShareApp()))
        }
    }

    /**
     * Function object passed where a GiveVipRequest callback is expected. It shares a VIP-invite
     * mini-program card for its coterie, copying the request's value as memberDuration and its
     * cell as giveType.
     */
    internal class VipInviteListener(val coterie: Coterie): (GiveVipRequest)->Unit {
        override fun invoke(data: GiveVipRequest) {
            shareVipInvite(data)
        }

        private fun shareVipInvite(data: GiveVipRequest) {
            val dispatcher = ShareDispatcher()
            val shareData = ShareData(ShareTo.WECHAT.name,ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name,
                ShareCoterie(coterie).apply {
                    inviteVip = true
                    memberDuration = data.value
                    giveType = data.cell
                })
            dispatcher.share(shareData)
        }
    }

    /**
     * Nested variant that works on an explicit fragment reference. Clicks are matched by
     * formatting the title resources with fragment.spaceName. Dissolve confirms through
     * sureDissolve, report opens a reason list, and exit either informs an admin or checks the
     * member's refund state first.
     */
    class MenuClickListener(val fragment: CoterieSettingFragment) : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Dismissed with state loss allowed, as in ReportMenuHandler, before any dialog below
            // is shown.
            fragment.feedDialog?.dismissAllowingStateLoss()
            val menu = view.tag as TitleColor
            when {
                menu.title == string(R.string.dissolve_space).format(fragment.spaceName) -> {
                    AskDialog.create().apply {
                        title = string(R.string.dissolve_space).format(fragment.spaceName)
                        message = string(R.string.dissolve_space_info)
                        sureClick {
                            fragment.sureDissolve()
                        }
                    }.show(fragment.childFragmentManager, AskDialog::class.java.simpleName)
                }
                menu.title == string(R.string.report_space).format(fragment.spaceName) -> {
                    // 举报空间
                    val identifier = fragment.readIdentifier() ?: return
                    val dialog = ListDialog.create()
                    val adapter = dialog.adapter
                    // No target id is passed, so the report concerns the space identifier alone.
                    val listener = ReportMenuClickListener(adapter, fragment.requireActivity() as AppCompatActivity, targetId = null, identifier = identifier, dialog = dialog)
                    adapter.register(RegisterItem(R.layout.layout_menu_feed, MenuFeedCard::class.java, listener))
                    adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_1)))
                    adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_2)))
                    adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_3)))
                    adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_4)))
                    adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_5)))
                    adapter.loadData(TitleColor(MyApp.instance.string(R.string.report_6)))
                    adapter.loadData(Division(color = color(R.color.colorWindowBg), height = MyApp.instance.dpToPx(10f), false))
                    adapter.loadData(Line(1, MyApp.instance.dpToPx(3f)))
                    adapter.loadData(TitleColor(title = MyApp.instance.string(R.string.cancel), color = MyApp.instance.color(R.color.color_758C94)))

                    dialog.show(fragment.childFragmentManager, ListDialog::class.java.simpleName)
                }
                menu.title == string(R.string.exit_space).format(fragment.spaceName) -> {
                    // Both me and the space identifier must be present; otherwise the exit click
                    // does nothing.
                    val me = fragment.coterieDetail?.let { it.me } ?: return
                    val identifier = fragment.coterieDetail?.let { it.space }?.let { it.identifier } ?: return
                    if (me.role == UserRole.admin) {
                        AskDialog.create().apply {
                            title = string(R.string.exit_space).format(fragment.spaceName)
                            message = string(R.string.pay_exit_space_message)
                            singleButton = true
                        }.show(fragment.childFragmentManager, AskDialog::class.java.simpleName)
                    } else {
                        // Non-admins get a membership check first; MemberCheckHandler picks the
                        // confirmation text from the response.
                        fragment.getUserVm().checkMember(identifier, me.id, MemberCheckHandler(this,
                            identifier, me))
                    }
                }
            }
        }


        /**
         * Chooses one exit message by the first matching state: free member, refundable with the
         * refund hours, or not refundable with the formatted expiry date. Each confirms through
         * confirmLeave; any other response shows nothing.
         */
        internal class MemberCheckHandler(private val listener: MenuClickListener, private val identifier: String, private val userInfo: UserInfo) :
            (MemberCheckResponse) -> Unit {
                override fun invoke(resp: MemberCheckResponse) {
                    handleMemberCheck(resp)
                }

                private fun handleMemberCheck(resp: MemberCheckResponse) {
                    when {
                        resp.isFreeMember -> {
                            AskDialog.create().apply {
                                title = string(R.string.exit_space).format(listener.fragment.spaceName)
                                message = string(R.string.free_to_payment)
                                sureClick(string(R.string.exit_sure)) {
                                    listener.fragment.confirmLeave(identifier)
                                }
                            }.show(listener.fragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                        resp.isRefundable -> {
                            AskDialog.create().apply {
                                title = string(R.string.exit_space).format(listener.fragment.spaceName)
                                // The response's refund_hours value is substituted into the refund
                                // message format string.
                                message = string(R.string.refund_hours_info).format(resp.refund_hours)
                                sureClick(string(R.string.exit_sure)) {
                                    listener.fragment.confirmLeave(identifier)
                                }
                            }.show(listener.fragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                        resp.isNotRefundable -> {
                            AskDialog.create().apply {
                                title = string(R.string.exit_space).format(listener.fragment.spaceName)
                                // The expiry shown comes from the user's expire_ts, formatted as a
                                // year-month-day date.
                                message = string(R.string.refund_hours_not_info).format(TimeFormatUtils.formatYmd(userInfo.expire_ts))
                                sureClick(string(R.string.exit_sure)) {
                                    listener.fragment.confirmLeave(identifier)
                                }
                            }.show(listener.fragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                        else -> {}
                    }
                }
        }

        /**
         * Report reason handler. It reads the clicked model from its adapter by position instead
         * of the view tag, closes the dialog, then submits the reason's report type for the given
         * target and identifier.
         */
        class ReportMenuClickListener(private val adapter: MoreAdapter, private val activity: AppCompatActivity, private val targetId: String?, private val identifier: String, private val dialog: ListDialog) : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                val menu = adapter.getData(position) as TitleColor
                // The dialog is closed before submitting, so it is gone whichever branch runs,
                // including cancel.
                dialog.dismiss()

                // each report reason maps to its numeric report type
                when {
                    menu.title == MyApp.instance.string(R.string.report_1) -> {
                        ReportDialogs.submitReport(activity, 10, targetId, identifier)
                    }
                    menu.title == MyApp.instance.string(R.string.report_2) -> {
                        ReportDialogs.submitReport(activity, 20, targetId, identifier)
                    }
                    menu.title == MyApp.instance.string(R.string.report_3) -> {
                        ReportDialogs.submitReport(activity, 30, targetId, identifier)
                    }
                    menu.title == MyApp.instance.string(R.string.report_4) -> {
                        ReportDialogs.submitReport(activity, 40, targetId, identifier)
                    }
                    menu.title == MyApp.instance.string(R.string.report_5) -> {
                        ReportDialogs.submitReport(activity, 50, targetId, identifier)
                    }
                    menu.title == MyApp.instance.string(R.string.report_6) -> {
                        ReportDialogs.submitReport(activity, 60, targetId, identifier)
                    }
                    menu.title == MyApp.instance.string(R.string.cancel) -> {}
                }
            }
        }
    }

    /**
     * Each provider converts one fixed dp amount to pixels through dp2px. The lazy geometry fields
     * call them once, on the first app bar offset.
     */
    private object MinLeftProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(36f)
        }
    }

    private object MinTopProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(10f)
        }
    }

    private object MinWidthProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(28f)
        }
    }

    private object MaxTopProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(51f)
        }
    }

    private object MaxWidthProvider: ()-> Int {
        override fun invoke(): Int {
            return dp2px(64f)
        }
    }

}

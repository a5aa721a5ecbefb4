/*
 * Builds a profile menu screen as one list: a header row for the current or guest user, counter
 * rows for posts, likes and unread notices, navigation rows, and an app version label.
 * onViewCreated registers the row holders, subscribes to the activity-scoped update-check view
 * model, then fills the list through setupMenu. onResume and un-hiding reload the user and patch
 * only the rows that changed, through diffUserInfo. EventBus session and profile events replace
 * position 0, so the header must stay the first item loaded. Row clicks are routed by each row's
 * label text, which opens screens, starts an update check or clears the notice badge.
 */
package com.renrorel.german.ui.me

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.persistence.CheckNewVersionViewModel
import com.renrorel.german.api.persistence.CheckNewVersionViewModel.CheckNewVersionViewModelFactory
import com.renrorel.german.api.repository.UpdateRepository
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.model.Division
import com.renrorel.german.model.MeItem
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.network.viewmodel.SystemViewModel
import com.renrorel.german.proxy.ShareApp
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.creation.CreateInviteActivity
import com.renrorel.german.ui.home.creation.CreateSpaceInfoActivity
import com.renrorel.german.ui.home.coterie.setting.SettingDarkModeActivity
import com.renrorel.german.ui.login.BindPhoneActivity
import com.renrorel.german.ui.login.LoginActivity
import com.renrorel.german.ui.login.SessionEvent
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.notify.NotifyFragmentArgs
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.getAppVersionName
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.AppVersionViewHolder
import com.renrorel.german.widget.card.DivisionViewHolder
import com.renrorel.german.widget.card.MeItemCard
import com.renrorel.german.widget.card.UserInfoViewHolder
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.ShareTopicDialog
import kotlinx.android.synthetic.main.fragment_me.*
import kotlinx.android.synthetic.main.fragment_me.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class MeFragment : AppBaseFragment() {
    companion object

    /**
     * Navigation arguments; only count is read, as the initial unread-notice number for the
     * notification row.
     */
    private val args: MeFragmentArgs by navArgs()

    /**
     * Fragment-scoped and lazy, so the view model is created on the first user() call and kept for
     * this fragment's lifetime.
     */
    private val userViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }
    private val systemViewModel: SystemViewModel by lazy { ViewModelProvider(this).get(SystemViewModel::class.java) }
    /**
     * Set in observeNewVersion, which returns before assigning when the fragment has no activity;
     * setupMenu and the update-check click read it afterwards.
     */
    private lateinit var newVersionViewModel: CheckNewVersionViewModel

    /**
     * Set by tapping the update-check row, so the updateNotice observer shows a notice only after
     * the user asked for a check.
     */
    private var needUpdateNotice = false

    /**
     * Badge number for the notification row: null means no badge is passed, and 0 is written after
     * the notice screen is opened.
     */
    private var newNoticeCount: Int? = null
    /**
     * Survives view recreation because it lives on the fragment, so a rebuilt menu does not show
     * the navigation-argument count again once the notices were opened.
     */
    private var notificationHandled: Boolean = false

    private val adapter = MoreAdapter()
    /**
     * Click handler shared by every MeItem row; it is passed to the MeItemCard registration and
     * receives taps on those rows.
     */
    private val itemClickListener = MeItemAdapter();

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_me, container, false)
        // The back icon finishes the hosting activity rather than popping a navigation
        // destination.
        view.toolbar.navigationIcon = context?.getSvgDrawable(R.drawable.svg_back_dark)
        view.toolbar.setNavigationOnClickListener { requireActivity().finish() }
        return view
    }

    /**
     * Registration must come before attachTo and before any loadData, so each data type already
     * has a holder. observeNewVersion runs before setupMenu because setupMenu reads
     * newVersionViewModel.loading.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter.userSoleRegister()
        adapter.register(RegisterItem(R.layout.layout_me_header, UserInfoViewHolder::class.java))
        adapter.register(RegisterItem(R.layout.layout_me_item, MeItemCard::class.java, itemClickListener))
        adapter.register(RegisterItem(R.layout.layout_division, DivisionViewHolder::class.java))
        adapter.register(AppVersionViewHolder::class.java)
        adapter.attachTo(recyclerView)
        observeNewVersion()
        setupMenu()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes only when the fragment becomes visible again; hiding it does not trigger a
        // network reload.
        if (!hidden) {
            user();
        }
    }

    /**
     * Reloads the user each time the screen returns, so counts changed on other screens reach the
     * menu via diffUserInfo.
     */
    override fun onResume() {
        super.onResume()
        user();
    }

    /**
     * Rebuilds the list from scratch; the order of loadData calls sets the row positions, and the
     * header must be loaded first because the event handlers replace index 0.
     */
    private fun setupMenu() {
        adapter.removeAllData()
        // The badge count from the arguments is used only when it is at least 1 and the notice
        // screen has not been opened yet. Example: count 3 before any tap gives a badge of 3;
        // count 0, or any count after the tap, gives null.
        val count = args!!.count
        newNoticeCount = if (count >= 1 && !notificationHandled) {
            args!!.count
        } else null
        // Falls back to a guest header when no user is stored, so position 0 always holds a
        // UserInfo.
        adapter.loadData(SessionStore.UserStore.user ?: createGuestUserInfo())
        adapter.loadData(Division(color(R.color.colorWindowBg), resources.getDimension(R.dimen.dimen_10).toInt()))
        adapter.loadData(MeItem(R.drawable.svg_wallet, getString(R.string.me_wallet), showDivision = true))
        adapter.loadData(MeItem(R.drawable.svg_post, getString(R.string.me_post), SessionStore.UserStore.user?.topics_count))
        adapter.loadData(MeItem(R.drawable.svg_star, getString(R.string.me_like_and_favorite), SessionStore.UserStore.user?.like_favorite_topics_count))
        adapter.loadData(Division(color(R.color.colorWindowBg), resources.getDimension(R.dimen.dimen_20).toInt(), true, color(R.color.colorLineBg)))
        adapter.loadData(MeItem(R.drawable.svg_my_notication, getString(R.string.my_notification), num = newNoticeCount, showUnreadDot = true))
        adapter.loadData(Division(color(R.color.colorWindowBg), resources.getDimension(R.dimen.dimen_20).toInt(), true, color(R.color.colorLineBg)))
        adapter.loadData(MeItem(R.drawable.svg_create_space, getString(R.string.create_space)))
        adapter.loadData(Division(color(R.color.colorWindowBg), resources.getDimension(R.dimen.dimen_20).toInt(), true, color(R.color.colorLineBg)))
        adapter.loadData(MeItem(R.drawable.svg_notication, getString(R.string.push_settings)))
        adapter.loadData(Division(color(R.color.colorWindowBg), resources.getDimension(R.dimen.dimen_20).toInt(), true, color(R.color.colorLineBg)))

        adapter.loadData(MeItem(R.drawable.svg_praise_app, string(R.string.about_us)))
        // The activity check short-circuits before newVersionViewModel is read, so the spinner
        // shows only while a check started earlier is still loading.
        adapter.loadData(MeItem(R.drawable.svg_new_version_icon, getString(R.string.me_new_check2), showLoading = activity != null && newVersionViewModel.loading.value == true))

        // Published builds show only the name, e.g. "v1.2.3"; other builds append the code, e.g.
        // "v1.2.3 (45)".
        if (AppUrlConfig.isPublish()) {
            adapter.loadData("v${getVersionName()}")
        } else {
            adapter.loadData("v${getVersionName()} (${getVersionCode()})")
        }
    }

    /**
     * Patches rows in place after a user reload instead of rebuilding, so the list keeps its
     * positions. Each row is found by type or by its label text, so a label change in resources
     * must match what setupMenu used.
     */
    private fun diffUserInfo() {
        val userInfo = adapter.list.filterIsInstance<UserInfo>().firstOrNull()
        if (userInfo != null) {
            val userStore = SessionStore.UserStore.user
            // The header is replaced only when a user is stored and the nickname or avatar URL
            // differs; other profile fields alone do not refresh it.
            if (userStore != null && (userStore.nickname != userInfo.nickname || userStore.avatar.url != userInfo.avatar.url)) {
                adapter.replaceData(adapter.getDataIndex(userInfo), userStore)
            }
        }

        val postInfo = adapter.list.filterIsInstance<MeItem>().firstOrNull { it.name == MyApp.instance.string(R.string.me_post) }
        if (postInfo != null) {
            // Counts are compared as nullable values, so a logged-out user (null count) replaces a
            // row that showed a number.
            if (postInfo.num != SessionStore.UserStore.user?.topics_count) {
                adapter.replaceData(adapter.getDataIndex(postInfo), MeItem(R.drawable.svg_post, MyApp.instance.string(R.string.me_post), SessionStore.UserStore.user?.topics_count))
            }
        }


        val starInfo = adapter.list.filterIsInstance<MeItem>().firstOrNull { it.name == MyApp.instance.string(R.string.me_star) }
        if (starInfo != null) {
            if (starInfo.num != SessionStore.UserStore.user?.favorited_topics_count) {
                adapter.replaceData(adapter.getDataIndex(starInfo), MeItem(R.drawable.svg_star, MyApp.instance.string(R.string.me_star), SessionStore.UserStore.user?.favorited_topics_count))
            }
        }


        val walletInfo = adapter.list.filterIsInstance<MeItem>().firstOrNull { it.name == MyApp.instance.string(R.string.me_wallet) }
        if (walletInfo != null) {
            // The wallet row is replaced whenever it exists, with no comparison.
            adapter.replaceData(adapter.getDataIndex(walletInfo), MeItem(R.drawable.svg_wallet, MyApp.instance.string(R.string.me_wallet), showDivision = true))
        }


        val likeInfo = adapter.list.filterIsInstance<MeItem>().firstOrNull { it.name == MyApp.instance.string(R.string.me_like_and_favorite) }
        if (likeInfo != null) {
            if (likeInfo.num != SessionStore.UserStore.user?.like_favorite_topics_count) {
                adapter.replaceData(adapter.getDataIndex(likeInfo), MeItem(R.drawable.svg_star, MyApp.instance.string(R.string.me_like_and_favorite), SessionStore.UserStore.user?.like_favorite_topics_count))
            }
        }
    }

    /**
     * Returns "" when the package is not found, and null when there is no context or no package
     * info.
     */
    private fun getVersionName(): String? {
        val packageManager = context?.packageManager
        var packageInfo: PackageInfo? = null
        var versionName: String? = null
        try {
            packageInfo = packageManager?.getPackageInfo(context?.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return ""
        }

        if (packageInfo != null) {
            versionName = packageInfo.versionName
        }
        return versionName

    }

    /**
     * Returns 0 when the package is not found, and null when there is no context or no package
     * info.
     */
    private fun getVersionCode(): Int? {
        val packageManager = context?.packageManager
        var packageInfo: PackageInfo? = null
        var versionCode: Int? = null
        try {
            packageInfo = packageManager?.getPackageInfo(context?.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return 0
        }

        if (packageInfo != null) {
            versionCode = packageInfo.versionCode
        }
        return versionCode

    }

    /**
     * Fetches server settings first: when they require an invitation code the invite screen opens,
     * otherwise the space-creation screen opens directly. Nothing opens until the settings
     * callback runs.
     */
    private fun checkInvite() {
        systemViewModel.fetchSettings {
            if (it.space_invitation_code) {
                CreateInviteActivity.start(activity)
            } else {
                activity?.let {
                    CreateSpaceInfoActivity.start(it)
                }
            }
        }
    }

    /**
     * The view model is scoped to the activity, so its update state is shared with other fragments
     * of that activity. Both observers use the view lifecycle and stop when this view is
     * destroyed.
     */
    private fun observeNewVersion() {
        if (!isAdded) {
            return
        }

        // Returning here leaves newVersionViewModel unassigned, so later reads depend on the
        // activity check in setupMenu.
        val activityRef = activity ?: return
        newVersionViewModel =
                ViewModelProviders.of(
                        activityRef,
                        CheckNewVersionViewModelFactory(UpdateRepository())
                ).get(CheckNewVersionViewModel::class.java)

        newVersionViewModel.updateNotice.observe(
                viewLifecycleOwner,
                Observer {
                    // The notice shows only after a check started from this screen; a change
                    // pushed before any tap is ignored.
                    if (needUpdateNotice) {
                        newVersionViewModel.showNoticeIfNeeded(activityRef, true)
                    }
                }
        )

        // This observes with the view's lifecycle as owner, so the callback ends with this view.
        // It looks the row up by its label on each change instead of by a fixed index,
        // because the row's position depends on the rows added in setupMenu. It updates only the
        // first match and ignores null values.
        newVersionViewModel.loading.observe(viewLifecycleOwner, Observer { loading ->
            loading ?: return@Observer
            for (i in (0 until adapter.itemCount)) {
                val item = adapter.getData(i)
                if (item !is MeItem || item.name != getString(R.string.me_new_check2)) continue
                adapter.replaceData(i, MeItem(R.drawable.svg_new_version_icon, getString(R.string.me_new_check2), showLoading = loading))
                break
            }
        })
    }

    /**
     * With no context the nickname stays at the UserInfo default and the bio becomes null.
     */
    private fun createGuestUserInfo(): UserInfo {
        val userInfo = UserInfo()
        context?.let {
            userInfo.nickname = it.getString(R.string.un_login)
        }
        userInfo.bio = context?.getString(R.string.please_login_to)
        return userInfo
    }

    /**
     * The success callback stores the fetched user in the shared session store before diffing, so
     * diffUserInfo reads the new values.
     */
    private fun user() {
        userViewModel.loadUserInfo({
            SessionStore.UserStore.user = it
            diffUserInfo()
        })
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * Delivered on the main thread, so the adapter can be changed directly; index 0 is the header
     * row loaded first by setupMenu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} SessionEvent $event")
        if (event.isLogin()) {
            // On login with no stored user yet, the header is left unchanged.
            SessionStore.UserStore.user?.let {
                adapter.replaceData(0, it)
            }
        } else {
            adapter.replaceData(0, createGuestUserInfo())
        }
    }

    /**
     * Replaces the header with the stored user after a profile change, and does nothing when no
     * user is stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun myInfoEvent(event: MyInfoEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} MyInfoEvent $event")
        SessionStore.UserStore.user?.let {
            adapter.replaceData(0, it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Handles taps on MeItem rows: each row view's tag must hold its MeItem, and the row's label
     * picks the action in the when below. Two rows with the same label would both take the first
     * matching branch.
     */
    inner class MeItemAdapter : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The cast throws if a tapped row's tag is not a MeItem.
            when (val name = (view.tag as MeItem).name) {
                string(R.string.me_wallet) -> MyWalletActivity.start(activity)
                // Opens the mine-type notice list with an empty title and, when a badge is
                // showing, clears it.
                string(R.string.my_notification) -> {
                    val bundle = bundleOf("type" to NewNoticeType.mine.name, "title" to "")
                    val args = NotifyFragmentArgs.create(bundle).toBundle()
                    findNavController().navigate(R.id.NotifyFragment, args)
                    // Only a positive badge is cleared: the count becomes 0 and
                    // notificationHandled stops later rebuilds from restoring the argument count.
                    // Example: a badge of 5 shows 0 after the tap, and a rebuilt menu gets null.
                    newNoticeCount?.takeIf { it > 0 }?.let {
                        newNoticeCount = 0
                        notificationHandled = true
                        val notificationItem = adapter.list.filterIsInstance<MeItem>().firstOrNull { it.name == MyApp.instance.string(R.string.my_notification) }
                        if (notificationItem != null) {
                            adapter.replaceData(adapter.getDataIndex(notificationItem), MeItem(R.drawable.svg_my_notication, getString(R.string.my_notification), num = newNoticeCount, showUnreadDot = true))
                        }
                    }
                }
                string(R.string.create_space) -> {
                    // Creating a space needs a token and a stored user, then a bound phone number;
                    // each missing step opens its own screen and stops here.
                    if (SessionStore.UserStore.token == null || SessionStore.UserStore.user == null) {
                        LoginActivity.start(activity)
                        return
                    }
                    if (SessionStore.UserStore.user?.phone_number.isNullOrEmpty()) {
                        BindPhoneActivity.start(requireActivity())
                        return
                    }

                    checkInvite()
                }
                string(R.string.me_post) -> MyTopicsActivity.start(activity)
                getString(R.string.me_like_and_favorite) -> MyTopicsActivity.start(activity, isMyFavorite = true)
                string(R.string.push_settings) -> PushSettingsActivity.launch(activity)
                string(R.string.dark_mode_settings) -> SettingDarkModeActivity.start(requireActivity(), "")
                string(R.string.me_feed_back) -> {
                    val infoBuilder = StringBuilder().apply {
                        append("\n\n\n\n\n\n\n\n\n\n")
                        append("OS:Android")
                        append("\n")
                        append("Phone Brand:${Build.BRAND}")
                        append("\n")
                        append("System Version:${Build.VERSION.RELEASE}")
                        append("\n")
                        append("Device Model:${Build.MODEL}")
                        append("\n")
                        append("App Version:${context?.getAppVersionName()}")
                    }

                    val emailTo = "mailto:support@mail.example"
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(emailTo))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, string(MyApp.instance, R.string.comments_feedback))
                    emailIntent.putExtra(Intent.EXTRA_TEXT, infoBuilder.toString())
                    startActivity(Intent.createChooser(emailIntent, string(MyApp.instance, R.string.place_select_email_app)))
                    requireActivity().overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_scale_1_09)
                }
                string(R.string.me_praise) -> {
                    try {
                        val goMarket = Intent(Intent.ACTION_VIEW)
                        goMarket.data = Uri.parse("market://details?id=${requireContext().packageName}")
                        goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(goMarket)
                        systemViewModel.reportEvent("", 0, "circle_setting")
                    } catch (e: Exception) {
                        ToastUtils.showError(requireContext(), string(R.string.praise_error))
                        e.printStackTrace()
                    }
                }
                string(R.string.me_recommend) -> {
                    if (context != null) {
                        val shareGroup = ShareDispatcher().getLinkShareTargets()
                        val shareDialog = ShareTopicDialog(requireContext(), shareGroup)
                        shareDialog.setListener(ShareDialogCallback(shareDialog, requireContext()))
                        shareDialog.show()
                    }
                }

                string(R.string.me_attention) -> {
                    if (context != null) {
                        val cmb = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cmb.text = getString(R.string.coterie_team)

                        val dialog = AskDialog.newInstance().apply {
                            title = string(R.string.me_attention_dialog)
                            sureClick(string(R.string.open_wx)) {
                                val dispatcher = ShareDispatcher()
                                dispatcher.share(ShareData(ShareTo.WECHAT.name, ShareType.OPEN_WECHAT.name, shareApp = ShareApp()))
                            }
                        }
                        dialog.show(childFragmentManager, AskDialog::class.java.simpleName)
                    }
                }
                string(R.string.about_us) -> AboutUsActivity.start(requireActivity())

                // The flag is set before fetching so the updateNotice observer shows the result of
                // this check; progress reaches the row through the loading observer.
                string(R.string.me_new_check2) -> {
                    needUpdateNotice = true
                    newVersionViewModel.fetchUpdate(true)
                }
            }
        }

        /**
         * Dismisses the dialog first, then shares the app link to the chosen target by comparing
         * its name with the ShareTo names. An unknown target only closes the dialog.
         */
        inner class ShareDialogCallback(private val dialog: ShareTopicDialog, private val context: Context) : ShareTopicDialog.ShareGroupFilter.ShareItemClickListener {
            override fun onShareSelected(data: ShareTopicDialog.ShareGroupFilter.ShareItem) {
                dialog.dismiss()
                val to = data.shareTo
                val activity = activity
                // The activity is read once here; targets that need it are skipped when the
                // fragment is detached, while the WeChat targets use a dispatcher built without an
                // activity.
                if (to == ShareTo.WECHAT.name) {
                    ShareDispatcher().share(ShareData(ShareTo.WECHAT.name, ShareType.LINK.name, shareApp = ShareApp()))
                } else if (to == ShareTo.WECHAT_MOMENT.name) {
                    ShareDispatcher().share(ShareData(ShareTo.WECHAT_MOMENT.name, ShareType.LINK.name, shareApp = ShareApp()))
                } else if (to == ShareTo.QQ.name) {
                    activity?.let {
                        // The activity is wrapped in a WeakReference before it goes to the
                        // dispatcher.
                        ShareDispatcher(WeakReference(activity)).share(ShareData(ShareTo.QQ.name, ShareType.LINK.name, shareApp = ShareApp()))
                    }

                } else if (to == ShareTo.WEIBO.name) {
                    activity?.let {
                        ShareDispatcher(WeakReference(it)).share(ShareData(ShareTo.WEIBO.name, ShareType.LINK.name, shareApp = ShareApp()))
                    }
                } else if (to == ShareTo.COPY_URL.name) {
                    // Copying puts the app base URL on the clipboard and confirms with a toast,
                    // using the context given to this callback rather than the fragment's.
                    val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.text = AppUrlConfig.getAppBaseUrl()
                    ToastUtils.showSuccess(context, context.getString(R.string.copy_success))
                } else if (to == ShareTo.MORE.name) {
                    activity?.let {
                        ShareDispatcher(WeakReference(activity)).share(ShareData(ShareTo.MORE.name, ShareType.LINK.name, shareApp = ShareApp()))
                    }
                } else if (to == ShareTo.FACEBOOK.name) {
                    activity?.let {
                        ShareDispatcher(WeakReference(activity)).share(ShareData(ShareTo.FACEBOOK.name, ShareType.LINK.name, shareApp = ShareApp()))
                    }
                } else if (to == ShareTo.TWITTER.name) {
                    activity?.let {
                        ShareDispatcher(WeakReference(activity)).share(ShareData(ShareTo.TWITTER.name, ShareType.LINK.name, shareApp = ShareApp()))
                    }
                }
            }
        }
    }
}

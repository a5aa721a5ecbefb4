/*
 * Shows the signed-in user's account page (avatar, nickname, account number, phone binding, WeChat
 * binding) and a logout entry. refreshView reads SessionStore.user and rebuilds both the texts and
 * every click listener, so the screen stays correct by calling it again after any change. Changes
 * arrive as EventBus events or as callbacks from the view models; successful reloads write the new
 * user into SessionStore.user before refreshing. WeChat binding takes two steps: a tap sends an
 * OPEN_WECHAT_GET_USERINFO request, then the AuthCode event lands in wxLoginCodeEvent, which calls
 * bindWx only while waitingWxBind is set.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.AppNavigator
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.setViewEnabled as enableView
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.maskPhoneNumber
import com.renrorel.german.network.viewmodel.AccountViewModel
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel
import com.renrorel.german.proxy.AuthCode
import com.renrorel.german.proxy.ShareApp
import com.renrorel.german.proxy.ShareBridge
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareHelper
import com.renrorel.german.proxy.ShareScope
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.proxy.share.ShareDispatcher
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieMeAvatarActivity
import com.renrorel.german.ui.home.coterie.setting.CoterieMeNameActivity
import com.renrorel.german.ui.home.coterie.setting.UserInfoHolder
import com.renrorel.german.ui.login.BindPhoneActivity
import com.renrorel.german.ui.login.BindPhoneEvent
import com.renrorel.german.ui.login.RegisterActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.android.synthetic.main.activity_me_info.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.glideman.CircleTransformation

class MyInfoActivity : AppBaseActivity() {

    /**
     * Created lazily, so the ViewModel is only fetched on first use (logout or WeChat bind) and is
     * then scoped to this activity.
     */
    private val loginViewModel: AccountViewModel by lazy {
        ViewModelProvider(this).get(AccountViewModel::class.java)
    }

    /**
     * Used to reload the full user after a bind and to push nickname changes.
     */
    private val userViewModel: SpaceMemberViewModel by lazy {
        ViewModelProvider(this).get(SpaceMemberViewModel::class.java)
    }

    /**
     * Set by refreshView from the user's login_methods: true only when "wechat" is absent.
     * wxLoginCodeEvent checks it so that an AuthCode posted while WeChat is already bound is
     * ignored. If login_methods is null it keeps its previous value.
     */
    private var waitingWxBind = false

    /**
     * Timestamp in SystemClock.elapsedRealtime milliseconds of the last title tap; with
     * titleClickCount it forms the hidden five-tap counter.
     */
    var lastClickTime = 0L
    var titleClickCount = 0

    companion object {
        /**
         * Opens the page with a slide-in animation; finish() plays the matching reverse animation.
         */
        fun startMyInfoActivity(activity: Activity) {
            val intent = Intent(activity, MyInfoActivity::class.java)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me_info)

        refreshView()

        // Runs after refreshView so the WeChat row is enabled whichever branch refreshView took.
        mBindWxLayout.enableView(true)
    }

    /**
     * Safe to call repeatedly: every call reassigns the toolbar, texts and all listeners,
     * replacing the previous ones. It is the single refresh point used by onCreate,
     * onActivityResult, bindWx and every event handler.
     */
    private fun refreshView() {
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        midTitle.text = string(this, R.string.account_msg)
        midTitle.setTextColor(color(this, R.color.colorToolBarText))

        // Five quick taps on the title show the app channel
        midTitle.setOnClickListener { view->
            if(SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                // A gap of more than 1000 ms restarts the count at 1. For example, taps at 0, 400,
                // 800, 1200 and 1600 ms count 1 to 5 and show the toast. A pause of 1100 ms before
                // the fifth tap resets the count to 1.
                titleClickCount = 1
            } else {
                titleClickCount++
            }
            // The time is stored after the comparison, so each gap is measured from the previous
            // tap, not from the first one.
            lastClickTime = SystemClock.elapsedRealtime()
            if (titleClickCount >= 5) {
                ToastUtils.showToast(MyApp.instance.channel.toString())
                // Reset after showing, so another five taps are needed for the next toast.
                titleClickCount = 0
            }

        }

        // When no user is in the session, only the toolbar, nickname, avatar and logout listeners
        // are set, and the profile texts keep whatever they showed before.
        val info: UserInfo? = SessionStore.user
        if (info != null) {
            if (isFeatureEnabled()) {
                // When the feature is on, the cached coterie's own member record is preferred for
                // avatar and nickname, with the session user as the fallback when the coterie or
                // its me is null.
                val coterie: CoterieDetailResponse? = SingleCoterieCache.instance.getCoterie("")
                val me = coterie?.me ?: info
                if (me != null) {
                    GlideLoader.with(this)
                        .load("${me.avatar?.url}${ImageUrlUtils.ossResizeSuffixForView(avatar)}")
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(CircleTransformation())
                        .into(avatar)
                    nickname.text = me.nickname
                }
            } else {
                GlideLoader.with(this)
                    .load("${info.avatar?.url}${ImageUrlUtils.ossResizeSuffixForView(avatar)}")
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(CircleTransformation())
                    .into(avatar)
                nickname.text = info.nickname
            }

            // 账号
            id.text = info.no

            // 手机号状态信息
            updatePhoneStatus(info)

            // 是否已微信绑定
            info.login_methods?.let { login_methods ->
                if (login_methods.contains("wechat")) {
                    // Already bound, so an incoming AuthCode must not start another bind.
                    waitingWxBind = false
                    // Shows the WeChat nickname when there is one, otherwise a generic "already
                    // bound" label.
                    mWxIsBind.text = if (info.wechat_nickname.isNullOrEmpty()) {
                        this.string(R.string.already_bind
                        )
                    } else {
                        info.wechat_nickname
                    }
                    mWxIsBind.setTextColor(color(this, R.color.color_858585))
                    mBindWxLayout.setOnClickListener {
                        val dialog = AskDialog.create()
                        // 判断是否绑定了手机号
                        if (info.phone_number.isNullOrEmpty()) {
                            dialog.title = (
                                this@MyInfoActivity.string(
                                    R.string.unbind_weixin_without_phonenum_dialog_msg
                                )
                            )
                            dialog.sureClick(
                                string(this@MyInfoActivity, R.string.bind)
                            ) {
                                BindPhoneActivity.start(this@MyInfoActivity, 4)
                            }
                        } else {
                            dialog.title = (
                                this@MyInfoActivity.string(
                                    R.string.unbind_weixin_dialog_msg
                                )
                            )
                            dialog.sureClick(
                                this@MyInfoActivity.string(
                                    R.string.unbind
                                )
                            ) {
                                // Reached only when phone_number is non-empty, which is the
                                // condition that makes the !! hold. Request type 8 is the one used
                                // for the WeChat unbind flow; the result comes back as a
                                // ShareBridge event.
                                RegisterActivity.start(
                                    this@MyInfoActivity,
                                    countryCode = info.country_code ?: "",
                                    phoneNum = info.phone_number!!,
                                    requestType = 8
                                )
                            }
                        }
                        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                    }
                } else {
                    // Arms wxLoginCodeEvent for the AuthCode that the WeChat request below
                    // returns.
                    waitingWxBind = true
                    mWxIsBind.text = string(this@MyInfoActivity, R.string.click_to_bind)
                    mWxIsBind.setTextColor(color(this@MyInfoActivity, R.color.colorAccent))
                    mBindWxLayout.setOnClickListener {
                        // Without WeChat installed no auth code can come back, so a single-button
                        // notice is shown instead.
                        if (AppInstallChecker.isWeChatInstalled()) {
                            ShareDispatcher().share(
                                ShareData(
                                    ShareTo.WECHAT.name,
                                    ShareType.OPEN_WECHAT_GET_USERINFO.name,
                                    shareApp = ShareApp()
                                )
                            )
                        } else {
                            val dialog = AskDialog.create()
                            dialog.title = this@MyInfoActivity.string(R.string.wx_exist)
                            dialog.singleButton = true
                            dialog.sureText = this@MyInfoActivity.string(R.string.hao)
                            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                        }
                    }
                }
            }
        }

        nicknameLayout.setOnClickListener {
            // Both branches currently open the same screen.
            if (isFeatureEnabled()) {
                MyNameActivity.launcher.start(this)
            } else {
                MyNameActivity.launcher.start(this)
            }
        }

        avatarLayout.setOnClickListener {
            // With the feature on, the avatar is edited through the coterie member screen;
            // otherwise through the personal avatar screen.
            if (isFeatureEnabled()) {
                CoterieMeAvatarActivity.start(this, "")
            } else {
                MyAvatarActivity.start(this)
            }
        }

        exitLayout.setOnClickListener {
            showLogoutDialog()
        }
    }

    /**
     * A null number and an empty number are treated the same: accent colour, "click to bind" text,
     * and a tap opens BindPhoneActivity with type 4. A non-empty number is shown masked and a tap
     * offers to change it.
     */
    private fun updatePhoneStatus(userInfo: UserInfo) {
        val phone_number = userInfo.phone_number
        phone_number?.let {
            if (TextUtils.isEmpty(phone_number)) {
                mPhoneIsBind.setTextColor(
                    this@MyInfoActivity.color(
                        R.color.colorAccent
                    )
                )
                mPhoneIsBind.text = string(this@MyInfoActivity, R.string.click_to_bind)
                mBindPhoneLayout.setOnClickListener {
                    BindPhoneActivity.start(this@MyInfoActivity, 4)
                }
            } else {
                mPhoneIsBind.setTextColor(
                    this@MyInfoActivity.color(
                        R.color.color_858585
                    )
                )
                mPhoneIsBind.text = maskPhoneNumber(phone_number)
                mBindPhoneLayout.setOnClickListener {
                    val dialog = AskDialog.create()
                    dialog.title = (
                        this@MyInfoActivity.string(
                            R.string.bind_change_number_title
                        )
                    )
                    // The country code gets a "+" prefix only when present. For example, country
                    // code 86 renders "+86" before the masked number, and a null or empty code
                    // renders nothing.
                    dialog.message = (String.format(
                        string(this@MyInfoActivity, R.string.bind_change_number_msg),
                        if (userInfo.country_code.isNullOrEmpty()) {
                            ""
                        } else {
                            "+${userInfo.country_code}"
                        }, maskPhoneNumber(phone_number)))
                    dialog.sureClick(
                        this@MyInfoActivity.string(
                            R.string.change_bind
                        )
                    ) {
                        // Type 9 is the change-number flow; success is reported back as a
                        // ShareScope event.
                        RegisterActivity.start(
                            this@MyInfoActivity,
                            countryCode = userInfo.country_code ?: "",
                            phoneNum = phone_number,
                            requestType = 9
                        )
                    }
                    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        } ?: let {
            mPhoneIsBind.setTextColor(
                this@MyInfoActivity.color(
                    R.color.colorAccent
                )
            )
            mPhoneIsBind.text = string(this@MyInfoActivity, R.string.click_to_bind)
            mBindPhoneLayout.setOnClickListener {
                BindPhoneActivity.start(this@MyInfoActivity, 4)
            }
        }
    }

    /**
     * Only RESULT_OK with request code 84 is handled. It reloads the user, stores it, refreshes,
     * and posts ShareHelper so other listeners learn about the bind. Other codes and cancelled
     * results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                84 -> {
                    userViewModel.loadUserInfo(callback = {
                        SessionStore.user = it
                        refreshView()
                        ToastUtils.showToast(string(this, R.string.bind_success))
                        EventBus.getDefault().post(ShareHelper())
                    })
                }
            }
        }
    }

    private fun showLogoutDialog() {
        val dialog: AskDialog = AskDialog.create()
        dialog.title = this@MyInfoActivity.string(R.string.logout)
        // SessionStore is cleared only after the server logout callback fires. The activity closes
        // itself only when the feature flag is on.
        dialog.sureClick {
            loginViewModel.logout {
                SessionStore.logout()
                if (isFeatureEnabled()) {
                    finish()
                }
            }
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun spaceMeUpdateEvent(event: UserInfoHolder) {
        Log.d("MyEventBus", "${this.javaClass.name} ChangePhoneSuccessEvent $event")
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun wxLoginCodeEvent(event: AuthCode) {
        if (waitingWxBind) {
            Log.d("MyEventBus", "${this.javaClass.name} WxLoginCodeEvent $event")
            bindWx(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun wxUnBindSuccessEvent(event: ShareBridge) {
        Log.d("MyEventBus", "${this.javaClass.name} WxUnBindSuccessEvent $event")
        ToastUtils.showToast(this, string(this@MyInfoActivity, R.string.unbind_success))
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePhoneSuccessEvent(event: ShareScope) {
        Log.d("MyEventBus", "${this.javaClass.name} ChangePhoneSuccessEvent $event")
        ToastUtils.showToast(this, string(this@MyInfoActivity, R.string.change_success))
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun myInfoEvent(event: MyInfoEvent) {
        Log.d("MyEventBus", "${this.javaClass.name} MyInfoEvent $event")
        if (event.name.isNotEmpty()) userViewModel.updateNickname(event.name, { SessionStore.user = it; EventBus.getDefault().post(MyInfoEvent()) }, {})
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bindPhoneEvent(event: BindPhoneEvent) {
        if (event.type == 5 || event.type == 4) {
            Log.d("MyEventBus", "${this.javaClass.name} BindPhoneEvent $event")
            runOnUiThread {
                refreshView()
            }
        }
    }

    /**
     * Three outcomes: bindSuccess reloads the user the same way as onActivityResult; a failed bind
     * that returns a user opens the bind-account page with that response; an error whose code is
     * "already_used" shows a one-button notice. Any other error code is ignored.
     */
    private fun bindWx(authCode: AuthCode) {
        loginViewModel.bindWx(authCode.code, {
            if (it.bindSuccess) {
                userViewModel.loadUserInfo(callback = {
                    SessionStore.user = it
                    refreshView()
                    ToastUtils.showToast(string(this, R.string.bind_success))
                    EventBus.getDefault().post(ShareHelper())
                })
            } else {
                if (it.user != null) { // 跳转绑定账户页面
                    AppNavigator.openBindAccount(this, it)
                }
            }
        }, { error ->
            when (error.error.error.code) {
                "already_used" -> {
                    val dialog: AskDialog = AskDialog.create()
                    dialog.title = this.string(R.string.wx_has_already_used_by_other)
                    dialog.singleButton = true
                    dialog.sureText = this.string(R.string.hao)
                    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        })
    }

    /**
     * Covers the toolbar back button and logout, because both go through finish(). It plays the
     * reverse of the animation used by startMyInfoActivity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}

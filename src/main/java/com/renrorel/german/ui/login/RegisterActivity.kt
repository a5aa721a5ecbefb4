/*
 * Verification-code page for registration, password setup, binding or changing a phone, Alipay
 * bind and unbind, WeChat unbind and WeChat registration. The integer request type from the intent
 * picks the title, the reason sent with code requests and what the next button does. A 60-second
 * resend countdown outlives the page by keeping its start time in shared preferences, and onCreate
 * either resumes it through the handler or requests a fresh code. Some types send the code
 * straight to the server over RxJava, while others check it through the view model first. Success
 * paths update SessionStore's user, post EventBus events, set RESULT_OK and finish.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.AppNavigator
import com.renrorel.german.KeyValueStore
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.App
import com.renrorel.german.api.request.BindAlipayRequest
import com.renrorel.german.api.request.Mobile
import com.renrorel.german.api.request.WechatRegisterRequest
import com.renrorel.german.extension.color as getColorById
import com.renrorel.german.extension.string as getStringById
import com.renrorel.german.extension.onLoginSuccess as handleLoginSuccess
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.LoginReq
import com.renrorel.german.network.req.UserReq
import com.renrorel.german.network.req.WalletRequests as WalletReq
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.proxy.ShareBridge
import com.renrorel.german.proxy.ShareScope
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.me.BindAliPayActivity
import com.renrorel.german.ui.me.WithdrawActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAndroidVersion
import com.renrorel.german.utils.getAppVersionCode
import com.renrorel.german.utils.getBoolean
import com.renrorel.german.utils.deviceId
import com.renrorel.german.utils.getDeviceModel
import com.renrorel.german.utils.getEmptyString
import com.renrorel.german.utils.putString
import com.renrorel.german.widget.share.ShareActivity
import io.reactivex.functions.Action
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.utils.KeyConstants

/**
 * 新用户注册–填写验证码
 */
class RegisterActivity : AppBaseActivity() {

    /**
     * Created on first use and scoped to this activity by ViewModelProvider, so every verify-code,
     * bind and change-mobile call below goes through the same instance.
     */
    private val loginViewModel: LoginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }

    /**
     * 页面用途类型，由启动方传入
     */
    private var requestType: Int = 0

    /**
     * Country code and phone number are read from the launch intent in onCreate and used for every
     * request and for updating the cached user.
     */
    private lateinit var countryCode: String
    private lateinit var phoneNum: String

    /**
     * 处理 倒计时 task
     */
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        // Set here rather than in a field initializer. Until onCreate runs, colorAssistText is 0,
        // and updateNextButton uses it as the disabled text color.
        colorAssistText = resources.getColor(R.color.colorAssistText)

        /**
         * 获取验证码
         */
        findViewById<AppCompatTextView>(ViewIds.id.get_verify_code).setOnClickListener {
            onGetVerifyCodeClick()
        }

        /**
         * 填写验证码
         */
        findViewById<InputIdentifyCodeView>(ViewIds.id.verify_code)
            .setCodeListener(object : InputIdentifyCodeView.Companion.CodeListener {
                override fun onCompletionChanged(isCompleted: Boolean) {
                    // 根据验证码的输入情况 判断 下一步 按钮的背景色
                    updateNextButton(isCompleted)
                }

                // Shows the tips line only while the code input is empty, and changes visibility
                // only when it actually differs.
                override fun onEmptyChanged(isEmpty: Boolean) {
                    if (isEmpty) {
                        if (findViewById<AppCompatTextView>(ViewIds.id.tips).visibility != View.VISIBLE) {
                            findViewById<AppCompatTextView>(ViewIds.id.tips).visibility = View.VISIBLE
                        }
                    } else {
                        if (findViewById<AppCompatTextView>(ViewIds.id.tips).visibility != View.GONE) {
                            findViewById<AppCompatTextView>(ViewIds.id.tips).visibility = View.GONE
                        }
                    }
                }
            })

        // Defaults to 0 when absent. Type 0 gets the new-user title and the REGISTER reason, and
        // onNextStepClick returns early for it because 0 has no reason mapped there.
        requestType = intent.getIntExtra(Param.REQUEST_TYPE, 0)

        findViewById<AppCompatTextView>(ViewIds.id.titleText).apply {
            // Types 2 to 7, 10 and 11 share one title, and 8 and 9 each have their own. Type 1 and
            // any unlisted type show the new-user title.
            text = when (requestType) {
                2, 3, 4, 5, 6, 7, 10, 11 -> getStringById(R.string.input_verify_code)
                8 -> getStringById(R.string.verify_phone)
                9 -> getStringById(R.string.verify_account)
                else -> getStringById(R.string.new_user_register)
            }
        }

        // 下一步
        findViewById<AppCompatTextView>(ViewIds.id.next_button).setOnClickListener {
            onNextStepClick()
        }

        // 后退
        findViewById<AppCompatImageView>(ViewIds.id.back).setOnClickListener {
            this.finish()
        }

        // 手机号
        countryCode = intent.getStringExtra(Param.CODE)
        phoneNum = intent.getStringExtra(Param.PHONE)
        // For example, code 1 and number 5550100 display as "+1 5550100".
        val formatPhone = "+$countryCode $phoneNum"
        findViewById<AppCompatTextView>(ViewIds.id.phone_num).text = formatPhone

        // 帮助中心
        findViewById<AppCompatTextView>(ViewIds.id.needHelp).setOnClickListener {
            BrowserActivity.launcher.start(
                this,
                AppUrlConfig.loginNeedHelp,
                getStringById(R.string.need_help)
            )
        }

        // The handler receives countdown messages whose arg1 is the remaining seconds. It must
        // exist before either branch below sends one or calls onGetVerifyCodeClick.
        handler = CountDownHandler(findViewById(ViewIds.id.get_verify_code))

        // A stored start of 0 means no countdown is pending: either none was started, or it was
        // cleared after a successful flow.
        val countdownStart = getCountdownStart()
        if (countdownStart != 0.toLong()) {
            // 上次获取验证码后剩余的倒计时秒数
            val remainingCountdown = 60 - ((System.currentTimeMillis() - countdownStart) / 1000).toInt()
            // Only 1 to 59 resumes the countdown. A result of 60 (under a second elapsed), or
            // anything else out of range, falls through to requesting a new code.
            if (remainingCountdown in 1..59) {
                val countdownMsg = Message.obtain()
                countdownMsg.what = RequestCodes.codes.countdownWhat()
                countdownMsg.arg1 = remainingCountdown

                handler.sendMessage(countdownMsg)
            } else {
                // Posting defers the request until the view's queue runs, after onCreate has
                // finished setting up the page.
                findViewById<AppCompatTextView>(ViewIds.id.get_verify_code).post {
                    onGetVerifyCodeClick()
                }
            }
        } else {
            findViewById<AppCompatTextView>(ViewIds.id.get_verify_code).post {
                onGetVerifyCodeClick()
            }
        }
    }

    /**
     * 下一步按钮可用时的文字颜色
     */
    private val nextButtonEnabledColor = MyApp.instance.getColorById(R.color.color_FFFFFF)

    /**
     * 下一步按钮可用与不可用时的背景
     */
    private val nextButtonEnabledBg = R.drawable.default_round_corner_bg_red
    private val nextButtonDisabledBg = R.drawable.default_round_corner_bg_f4f4f4

    /**
     * 下一步按钮不可用时的文字颜色
     */
    private var colorAssistText = 0

    /**
     * 根据验证码的长度 判断是否可以继续下一步
     */
    private fun updateNextButton(enabled: Boolean) {
        val nextButton = findViewById<AppCompatTextView>(ViewIds.id.next_button)

        // The guard skips redundant background and color changes when the completion callback
        // reports the same state again.
        if (nextButton.isEnabled != enabled) {
            nextButton.isEnabled = enabled
            nextButton.setBackgroundResource(if (enabled) nextButtonEnabledBg else nextButtonDisabledBg)
            nextButton.setTextColor(if (enabled) nextButtonEnabledColor else colorAssistText)
        }
    }

    /**
     * 下一步
     */
    private fun onNextStepClick() {
        // The code is read once and handed to whichever branch matches requestType. Types 6, 7, 8,
        // 10 and 11 send it straight to the server, and the rest check it first.
        val verificationCode = findViewById<InputIdentifyCodeView>(ViewIds.id.verify_code).code

        // 绑定支付宝
        if (requestType == 6) {
            // Types 6 and 7 need a BindAlipayRequest under the "name" extra, which Launcher.start
            // adds only when a request is passed. The code is set on it before sending.
            val bindAlipayRequest = intent?.getSerializableExtra("name") as BindAlipayRequest
            bindAlipayRequest.code = verificationCode

            val disposable = WalletReq.bindAlipay(bindAlipayRequest)
                    .applyNetSchedulers()
                    .compose(handleResponse(apiReport = true))
                    .subscribe(EmptyVoidConsumer, ErrorMessageConsumer, Action {
                        // Clearing the stored start makes the next opening of this page request a
                        // fresh code instead of resuming the old countdown.
                        clearCountdown()

                        // 刷新一下数据
                        WalletReq.getMyWallet()
                                .applyNetSchedulers()
                                .compose(handleResponse())
                                .subscribe({
                                    KeyValueStore.put("refreshWalletWithRes", it)
                                    WithdrawActivity.start(
                                            this,
                                            it,
                                            getStringById(R.string.bind_alipay_success)
                                    )
                                }, IgnoredErrorConsumer)

                        // These run right after the wallet fetch is subscribed, without waiting
                        // for it, so this page closes before WithdrawActivity is started.
                        this.setResult(Activity.RESULT_OK)
                        this.finish()
                    })

            disposable.bindToActivityLifecycle(this)
        }
        // 解绑支付宝
        else if (requestType == 7) {
            val bindAlipayRequest = intent?.getSerializableExtra("name") as BindAlipayRequest
            bindAlipayRequest.code = verificationCode

            val unbindAlipay = WalletReq.unbindAlipay(bindAlipayRequest)
            val disposable = unbindAlipay.applyNetSchedulers()
                    .compose(handleResponse(apiReport = true))
                    .subscribe(NoOpVoidConsumer, ToastErrorConsumer, Action {
                        clearCountdown()

                        // Two flags are stored in KeyValueStore, then the bind-Alipay page opens
                        // with the unbind success text as its warning.
                        KeyValueStore.put("refreshWallet", true)
                        KeyValueStore.put("unbind_alipay", true)

                        BindAliPayActivity.launch(
                                this,
                                warning = getStringById(R.string.unbind_alipay_success)
                        )

                        this.setResult(Activity.RESULT_OK)
                        this.finish()
                    })

            disposable.bindToActivityLifecycle(this)
        }
        // 解绑微信
        else if (requestType == 8) {
            // Unlike the Alipay branches, scheduling here comes from defaultTransformer, and
            // server errors are toasted by ServerErrorConsumer.
            val disposable = UserReq.unBindWeChat(verificationCode)
                    .compose(defaultTransformer())
                    .compose(handleResponse(apiReport = true))
                    .subscribe(DiscardVoidConsumer, ServerErrorConsumer, Action {
                        // On completion, the "wechat" entry is removed from the cached user's
                        // login methods and the user is stored back before a ShareBridge event is
                        // posted. The page finishes even when no user is cached.
                        val user = SessionStore.user
                        if (user != null) {
                            val list = user.login_methods?.toMutableList()
                            list?.remove("wechat")
                            user.login_methods = list?.toTypedArray()
                            SessionStore.user = user
                            EventBus.getDefault().post(ShareBridge())
                        }
                        this.finish()
                    })

            disposable.bindToActivityLifecycle(this)
        } else if (requestType == 10) {
            // The old code comes from the launcher's oldVerificationCode, and the view model
            // receives both codes in one change-mobile call.
            val oldVerifyCode = intent.getStringExtra("old_verification_code")
            loginViewModel.changeMobile(countryCode, phoneNum, oldVerifyCode, verificationCode){ bindInfo ->
                if (bindInfo.bindSuccess) {
                    clearCountdown()

                    SessionStore.user?.apply {
                        phone_number = phoneNum
                        country_code = countryCode
                        SessionStore.user = this
                    }
                    EventBus.getDefault().post(ShareScope())
                    finish()
                } else if (bindInfo.user != null) {
                    // A conflicting user opens the bind-account page without a request code here.
                    // The success steps above are repeated under request code 84 in
                    // onActivityResult.
                    AppNavigator.openBindAccount(this, bindInfo)
                }
            }
        } else if (requestType == 11) {
            val identifier = intent?.getStringExtra("value")
            // Without a non-empty identifier in the "value" extra, the click does nothing.
            if (null == identifier || identifier.isEmpty()) {
                return
            }

            val app = App(identifier)
            val appVersionCode = MyApp.instance.getAppVersionCode().toString()
            val deviceId = MyApp.instance.deviceId()
            val model = getDeviceModel()
            val osVersion = getAndroidVersion()
            // The request bundles the app identifier, version code, device id, model, OS version,
            // an sdk value from getEmptyString, the phone and the literal "app" with the code.
            val sdk = getEmptyString()
            val mobile = Mobile(countryCode, phoneNum)
            val registerRequest = WechatRegisterRequest(
                app,
                appVersionCode,
                deviceId,
                model,
                osVersion,
                sdk,
                mobile,
                "app",
                verificationCode
            )

            // On success, the result goes to the shared login-success extension. Failures are
            // swallowed by SilentErrorConsumer, so nothing is shown.
            val disposable = LoginReq.registerWechat(registerRequest)
                .applyNetSchedulers()
                .compose(handleResponse())
                .subscribe({
                    handleLoginSuccess(it)
                }, SilentErrorConsumer)
            disposable.bindToActivityLifecycle(this)
        } else {
            // Types 1, 2, 3, 4, 5 and 9 check the code first, and 5 and 9 both use CHANGE_PHONE.
            // Any other type returns without sending a request.
            val verifyCodeReason = when (requestType) {
                9 -> {
                    VerifyCodeReason.CHANGE_PHONE
                }
                1 -> {
                    VerifyCodeReason.REGISTER
                }
                2 -> {
                    VerifyCodeReason.SET_PWD
                }
                3, 4 -> {
                    VerifyCodeReason.BIND_PHONE
                }
                5 -> {
                    VerifyCodeReason.CHANGE_PHONE
                }
                else -> return
            }
            loginViewModel.checkVerifyCode(countryCode, phoneNum, verificationCode, verifyCodeReason, {
                // A null active flag counts as a failed check.
                if (it.active == true) {
                    onVerifyCodeSuccess()
                } else {
                    ToastUtils.show(getStringById(R.string.verify_code_error))
                }
            })
        }
    }

    /**
     * 验证码校验通过后的下一步
     */
    private fun onVerifyCodeSuccess() {
        // Reads the code from the view again instead of taking it as a parameter; this runs only
        // after checkVerifyCode accepted it.
        val verificationCode = findViewById<InputIdentifyCodeView>(ViewIds.id.verify_code).code
        when (requestType) {
            // Types 3 and 4 bind the phone and type 5 changes it. Type 9 hands the verified code
            // to BindPhoneActivity as type 5 and closes. Types 1 and 2 open SetPwdActivity while
            // this page stays open.
            3, 4 -> {
                bindMobile(verificationCode)
            }
            5 -> {
                changeMobile(verificationCode)
            }
            9 -> {
                clearCountdown()

                BindPhoneActivity.start(
                    this,
                    5,
                    verificationCode
                )
                this.finish()
            }
            else -> {
                SetPwdActivity.start(
                    this,
                    countryCode,
                    phoneNum,
                    verificationCode,
                    requestType
                )
            }
        }
    }

    /**
     * On success, stores the new phone and country code in preferences and on the cached user,
     * posts BindPhoneEvent and returns RESULT_OK. A conflict with an existing user opens the
     * bind-account page with code 86, whose OK result repeats these steps in onActivityResult.
     */
    private fun changeMobile(verificationCode: String) {
        loginViewModel.oldChangeMobile(countryCode, phoneNum, verificationCode) {
            if (it.bindSuccess) {
                this.putString(AppConfig.keys.phoneNumKey(), phoneNum)
                this.putString(AppConfig.keys.countryCodeKey(), countryCode)
                SessionStore.user?.apply {
                    phone_number = phoneNum
                    country_code = countryCode
                    SessionStore.user = this
                }
                EventBus.getDefault().post(BindPhoneEvent(requestType))
                this.setResult(Activity.RESULT_OK)
                this.finish()
            } else if (it.user != null) {
                AppNavigator.openBindAccount(this, it, 86)
            }
        }
    }

    /**
     * Reached for types 3 and 4. On success, it stores the phone data, updates a cached user and
     * posts BindPhoneEvent with RESULT_OK. Any failure opens the bind-account page with code 85,
     * whose OK result repeats these steps.
     */
    private fun bindMobile(verificationCode: String) {
        loginViewModel.bindMobile(countryCode, phoneNum, "", verificationCode) { bindInfo ->
            if (bindInfo.bindSuccess) {
                this.putString(AppConfig.keys.phoneNumKey(), phoneNum)
                this.putString(AppConfig.keys.countryCodeKey(), countryCode)
                when (this.requestType) {
                    3, 4, 5 -> {
                        SessionStore.user?.apply {
                            phone_number = phoneNum
                            country_code = countryCode
                            SessionStore.user = this
                            // The share guide opens only when the shareGuideKey preference is
                            // true, and, like LoginSuccessEvent, only when a user is cached.
                            if (this@RegisterActivity.getBoolean(AppConfig.keys.shareGuideKey(), false)) {
                                ShareActivity.launch(this@RegisterActivity)
                            }
                            EventBus.getDefault().post(LoginSuccessEvent())
                        }
                    }
                }
                EventBus.getDefault().post(BindPhoneEvent(this.requestType))
                this.setResult(Activity.RESULT_OK)
                this.finish()
            } else {
                AppNavigator.openBindAccount(this, bindInfo, 85)
            }
        }
    }

    /**
     * 点击获取验证码
     */
    private fun onGetVerifyCodeClick() {
        // Maps the request type to the reason sent with the code request. For example, 10 asks for
        // BIND_PHONE, 9 for CHANGE_PHONE, and 0, 1 or 11 fall to REGISTER.
        val verifyCodeType = when (requestType) {
            7 -> VerifyCodeReason.UNBIND_ALIPAY
            6 -> VerifyCodeReason.BIND_ALIPAY
            2 -> VerifyCodeReason.SET_PWD
            3, 4, 10 -> VerifyCodeReason.BIND_PHONE
            8 -> VerifyCodeReason.UNBIND_WEIXIN
            5, 9 -> VerifyCodeReason.CHANGE_PHONE
            else -> VerifyCodeReason.REGISTER
        }
        loginViewModel.getVerifyCode(countryCode, phoneNum, verifyCodeType) {
            ToastUtils.show(this, getStringById(R.string.verify_code_sent))
        }

        // The start time and the 60-second countdown are set as soon as the request is issued, not
        // in its success callback.
        this.saveCountdownStart()

        val countdown = Message.obtain()
        countdown.what = RequestCodes.codes.countdownWhat()
        countdown.arg1 = 60
        handler.sendMessage(countdown)
    }


    /**
     * A single preference key holds the start time for every request type and phone number, and
     * onCreate turns it into the remaining seconds.
     */
    private fun saveCountdownStart() {
        val edit = this.getSharedPreferences(AppConfig.keys.prefsName(), Context.MODE_PRIVATE).edit()
        edit.putLong(AppConfig.keys.countdownKey(), System.currentTimeMillis())
        edit.apply()
    }

    /**
     * Writing 0 instead of removing the key matches getCountdownStart's default, so both read as
     * no pending countdown.
     */
    private fun clearCountdown() {
        val edit = this.getSharedPreferences(AppConfig.keys.prefsName(), Context.MODE_PRIVATE).edit()
        edit.putLong(AppConfig.keys.countdownKey(), 0)
        edit.apply()
    }


    private fun getCountdownStart(): Long {
        return this.getSharedPreferences(AppConfig.keys.prefsName(), Context.MODE_PRIVATE)
            .getLong(AppConfig.keys.countdownKey(), 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued countdown messages so none are delivered to the handler after the activity
        // is destroyed.
        handler.removeMessages(RequestCodes.codes.countdownWhat())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results from any opened page are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // 填写验证码成功 并且启动设置密码页面
        when (requestCode) {
            RequestCodes.codes.registerRequestCode(), RequestCodes.codes.bindRequestCode() -> {
                // Passes success up to whichever page launched this one, closing the chain.
                this.setResult(Activity.RESULT_OK)
                finish()
            }
            84 -> {
                // Code 84 repeats the type-10 success steps from onNextStepClick.
                clearCountdown()
                SessionStore.user?.apply {
                    phone_number = phoneNum
                    country_code = countryCode
                    SessionStore.user = this
                }
                EventBus.getDefault().post(ShareScope())
                finish()
            }
            // bindMobile 中打开的绑定账号页面返回
            85 -> {
                // Repeats bindMobile's success steps exactly, so both paths leave the same
                // preferences, user and events.
                this.putString(AppConfig.keys.phoneNumKey(), phoneNum)
                this.putString(AppConfig.keys.countryCodeKey(), countryCode)
                when (requestType) {
                    3, 4, 5 -> {
                        SessionStore.user?.apply {
                            phone_number = phoneNum
                            country_code = countryCode
                            SessionStore.user = this
                            if (this@RegisterActivity.getBoolean(AppConfig.keys.shareGuideKey(), false)) {
                                ShareActivity.launch(this@RegisterActivity)
                            }
                            EventBus.getDefault().post(LoginSuccessEvent())
                        }
                    }
                }
                EventBus.getDefault().post(BindPhoneEvent(requestType))
                this.setResult(Activity.RESULT_OK)
                finish()
            }
            // changeMobile 中打开的绑定账号页面返回
            86 -> {
                // Same persistence, event and result as the success path of changeMobile.
                this.putString(AppConfig.keys.phoneNumKey(), phoneNum)
                this.putString(AppConfig.keys.countryCodeKey(), countryCode)
                SessionStore.user?.apply {
                    phone_number = phoneNum
                    country_code = countryCode
                    SessionStore.user = this
                }
                EventBus.getDefault().post(BindPhoneEvent(requestType))
                this.setResult(Activity.RESULT_OK)
                this.finish()
            }
        }
    }

    override fun finish() {
        // Every call to finish, including the back arrow's, plays the slide-out animation matching
        // the one Launcher.start plays on entry.
        super.finish()

        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object Launcher {

        /**
         * 启动
         */
        fun start(
            from: Activity,
            countryCode: String,
            phoneNum: String,
            requestType: Int,
            request: BindAlipayRequest? = null,
            oldVerificationCode: String? = null,
            extraSource: String? = null,
            identifier: String? = null
        ) {
            // The Alipay request, old code, source and identifier extras are added only when
            // given, so each flow carries only what it passes in.
            val intent = Intent(from, RegisterActivity::class.java)
            intent.putExtra(Param.CODE, countryCode)
            intent.putExtra(Param.PHONE, phoneNum)
            intent.putExtra(Param.REQUEST_TYPE, requestType)

            if (null != request) { // 绑定支付宝
                intent.putExtra("name", request)
            }

            if (null != oldVerificationCode) { // 更改手机号
                intent.putExtra("old_verification_code", oldVerificationCode)
            }

            if (null != extraSource) { // 来源页
                intent.putExtra(KeyConstants.ExtraKeys.extraSource(), extraSource)
            }

            if (null != identifier) { // 绑定微信
                intent.putExtra("value", identifier)
            }

            // With CLEAR_TOP, if this activity already exists in the task, the activities above it
            // are closed instead of a new copy being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Types 3, 4 and 5 return under bindRequestCode and all others under
            // registerRequestCode, so the caller can tell the flows apart. This page's
            // onActivityResult handles both codes the same way.
            when (requestType) {
                3, 4, 5 -> {
                    from.startActivityForResult(intent, RequestCodes.codes.bindRequestCode())
                }
                else -> {
                    from.startActivityForResult(intent, RequestCodes.codes.registerRequestCode())
                }
            }

            from.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}

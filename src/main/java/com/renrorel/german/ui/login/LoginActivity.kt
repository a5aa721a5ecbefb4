/*
 * Shows the login screen and finishes it with RESULT_OK once a login path succeeds. onCreate turns
 * the last two ranges of the agreement text into colored links to the user-protocol and privacy
 * pages, wires the WeChat, phone and back buttons, and enables the WeChat button only when WeChat
 * is installed. An AuthCode event on the event bus drives WeChat login through AccountViewModel. A
 * LoginSuccessEvent, or any RESULT_OK returned to onActivityResult, sets RESULT_OK and closes the
 * screen with a slide-down animation.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.onLoginSuccess as handleLoginSuccess
import com.renrorel.german.extension.shapeBg as setRoundBackground
import com.renrorel.german.extension.notDoubleClick as throttleClick
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.viewmodel.AccountViewModel
import com.renrorel.german.proxy.AuthCode
import com.renrorel.german.proxy.activity.ActivityLauncher
import com.renrorel.german.proxy.activity.PhoneNumLauncher
import com.renrorel.german.proxy.activity.WeChatLauncher
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppInstallChecker
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.AppConfig.CoterieUtils
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.dialog.AskDialog
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : AppBaseActivity() {
    /**
     * Lazy, so the ViewModel is fetched from the provider only when the first WeChat auth code
     * arrives, and the same instance is reused after that.
     */
    private val loginViewModel by lazy { ViewModelProvider(this).get(AccountViewModel::class.java) }

    companion object {
        /** Set while a redeem-code login or registration is under way; nothing starts one in this build. */
        var redeemLogin = false
        var redeemRegister = false
        var wxLoginFlag = false
        var phoneLoginFlag = false

        /**
         * The reLogin value goes into the intent under CoterieUtils.reLoginKey(), and onCreate
         * reads it back to decide whether to show the forced-logout dialog. The caller gets this
         * screen's result under RequestCodes.loginRequestCode().
         */
        fun start(activity: Activity?, reLogin: Boolean = false) {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra(CoterieUtils.reLoginKey(), reLogin)
            activity?.startActivityForResult(intent, RequestCodes.loginRequestCode())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is called before super.onCreate so the screen enters sliding up from the bottom
        // while the screen below stays in place.
        overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The color is chosen once and captured by all four spans below and by the WeChat styling.
        val clickColor = if (isFeatureEnabled()) {
            color(this, R.color.color_brand)
        } else {
            color(this, R.color.colorAccent)
        }

        /**
         * 修改协议的颜色
         */
        with(agreement) {
            val pro = text
            val builder = SpannableStringBuilder(pro)
            // Offsets count from the end of the text, so the text must have at least 13
            // characters. With 30 characters, the first link covers indices 17 to 22 and the
            // second covers 24 to 29, which leaves index 23 plain.
            builder.setSpan(ForegroundColorSpan(clickColor), builder.length - 13, builder.length - 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ForegroundColorSpan(clickColor), builder.length - 6, builder.lastIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Each tap builds a new URL with the current time in t, so no two clicks open the same
            // address.
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (isFeatureEnabled()) {
                        RegisterAgreementActivity.open(this@LoginActivity, "${AppUrlConfig.getUserProtocolUrl()}?t=${System.currentTimeMillis()}&id=sBAKAgj")
                    } else {
                        RegisterAgreementActivity.open(this@LoginActivity, "${AppUrlConfig.getUserProtocolUrl()}?t=${System.currentTimeMillis()}")
                    }
                }

                // 修改文字颜色和是否有下划线
                override fun updateDrawState(ds: TextPaint?) {
                    // super is not called, so the link keeps its color and has no underline.
                    ds?.color = clickColor
                }
            }, builder.length - 13, builder.length - 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (isFeatureEnabled()) {
                        RegisterAgreementActivity.open(this@LoginActivity, "${AppUrlConfig.getPrivacyPolicyUrl()}?t=${System.currentTimeMillis()}&id=sBAKAgj")
                    } else {
                        RegisterAgreementActivity.open(this@LoginActivity, "${AppUrlConfig.getPrivacyPolicyUrl()}?t=${System.currentTimeMillis()}")
                    }
                }

                // 修改文字颜色和是否有下划线
                override fun updateDrawState(ds: TextPaint?) {
                    ds?.color = clickColor
                }
            }, builder.length - 6, builder.lastIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = builder
            // Without LinkMovementMethod, the ClickableSpans would never get taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Each click stream is subscribed and passed to the activity-bound helper with the value
        // 1000.
        we_chat.throttleClick(1000)
            .subscribe { attachActivity(WeChatLauncher()) }
            .bindToActivityLifecycle(this)
        phone.throttleClick(1000)
            .subscribe { attachActivity(PhoneNumLauncher()) }
            .bindToActivityLifecycle(this)

        /**
         * 退出按钮
         */
        ivBack.throttleClick(1000)
            .subscribe { onBackPressed() }
            .bindToActivityLifecycle(this)

        /**
         * 检查微信是否安装
         */
        if (AppInstallChecker.isWeChatInstalled()) {
            // When WeChat is installed, the button gets a 24dp-rounded background with a 1dp
            // stroke and is enabled. Otherwise, it gets a grey fill and is disabled, so it can't
            // start WeChatLauncher.
            we_chat.setRoundBackground(dp2pxFloat(24f),
                    dp2px(1f),
                    if (isFeatureEnabled())
                        color(this, R.color.color_brand) else color(this, R.color.colorAccent)
            )
            weChatText.setTextColor(if (isFeatureEnabled()) color(this, R.color.color_brand) else color(this, R.color.colorAccent))
            we_chat.isEnabled = true
        } else {
            we_chat.setRoundBackground(dp2pxFloat(24f),
                    color(this, R.color.color_F4F4F4))
            weChatText.setTextColor(color(this, R.color.color_666666))
            we_chat.isEnabled = false
        }

        /**
         * 重新登录的场景
         */
        if (intent.getBooleanExtra(CoterieUtils.reLoginKey(), false)) {
            // Runs only when start was called with reLogin = true. It shows a single-button notice
            // telling the user that the server signed them out.
            AskDialog.AskDialogFactory
                .newInstance()
                .apply {
                    title = (string(this@LoginActivity, R.string.im_loginout_force_by_server)
                        .format(""))
                    singleButton = true
                }
                .show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    private fun attachActivity(launcher: ActivityLauncher) {
        // The launcher gets only a weak reference, so it doesn't keep the activity alive after it
        // is destroyed.
        launcher.open(WeakReference(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is passed to every attached fragment, so a fragment that started the request
        // still gets its callback.
        val allFragments = supportFragmentManager.fragments
        if (allFragments != null) {
            allFragments.forEach {
                it.onActivityResult(requestCode, resultCode, data)
            }
        }
        // Any RESULT_OK counts as a finished login, whatever the request code, and this screen
        // closes passing OK on to its caller.
        if (resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Delivered on the main thread, so it can finish the activity directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(login: LoginSuccessEvent) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The exit animation is set after super.finish so the screen slides down instead of using the
     * default transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }

    override fun getRegisterType(): Register = Register.CD

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun wxLoginCodeEvent(authCode: AuthCode) {
        goLogin(authCode.code)
    }

    /**
     * 微信登陆
     */
    private fun goLogin(code: String) {
        // The lambda runs when the login succeeds and passes the result to the shared
        // onLoginSuccess extension.
        loginViewModel.loginWithWeChat(code, {
            handleLoginSuccess(it)
        })
    }

}

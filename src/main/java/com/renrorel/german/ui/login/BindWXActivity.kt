/*
 * Links a WeChat account either to the user already in SessionStore or to a phone registration
 * whose details come in the launching intent. onCreate reads the "bindWX" extra. If WeChat is
 * missing, it disables the WeChat button; otherwise a click calls openWechatGetUserInfo. An
 * AuthCode event, taken on the main thread by wxLoginCodeEvent, then goes to bindWxAccount when
 * binding, or to registerMobileWithWeChat otherwise. Registration errors can lead to a WeChat
 * login and then bindMobile, which reuses the phone, verify code and password extras.
 * SessionStore.user is read and rewritten along several of these paths.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.onLoginSuccess as handleLoginSuccess
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.proxy.AuthCode
import com.renrorel.german.proxy.ShareHelper
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.showDialog as alert
import com.renrorel.german.utils.AppInstallChecker.isWeChatInstalled
import com.renrorel.german.utils.logError
import com.renrorel.german.utils.openWechatGetUserInfo
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_bind_wx.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.glideman.CircleTransformation

class BindWXActivity : AppBaseActivity() {
    private val loginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }
    private val userViewModel by lazy { ViewModelProvider(this).get(UserViewModel::class.java) }
    private var assistTextColor = 0
    private val bgResId = R.drawable.default_round_corner_bg_gary
    /**
     * Set once in onCreate from the "bindWX" extra, which defaults to false when absent.
     * wxLoginCodeEvent reads it again to choose between binding and registering.
     */
    private var isBindWX = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_wx)
        isBindWX = intent.getBooleanExtra("bindWX", false)
        if (isBindWX) bindWxInfo.visibility = View.VISIBLE
        back.setOnClickListener {
            finish()
        }
        // Without WeChat, the button gets the assist colour, the gray background and the second
        // icon, and a notice is shown. Clicks are disabled, so no code request can start from
        // here.
        if (!isWeChatInstalled()) {
            assistTextColor = resources.getColor(R.color.colorAssistText)
            bind_wx.setTextColor(assistTextColor)
            bind_wechat.setBackgroundResource(bgResId)
            bind_wechat_image.setImageDrawable(getSvgDrawable(this, R.drawable.svg_bind_wx_2))
            checkWxExist.visibility = View.VISIBLE
            bind_wechat.isEnabled = false
        } else {
            bind_wechat.isEnabled = true
            // The call returns nothing to this screen; codes arrive here only through
            // wxLoginCodeEvent.
            bind_wechat.setOnClickListener {
                applicationContext.openWechatGetUserInfo()
                "1\u3001\u6253\u5f00\u5fae\u4fe1\uff0c\u83b7\u53d6code".logError()
            }
        }
        // The avatar is loaded only when a session user exists. Its URL gets a resize suffix sized
        // for wechat_image, the image is cropped to a circle, and a placeholder shows while it
        // loads.
        SessionStore.user?.let { userInfo ->
            GlideLoader.get(this)
                .load(userInfo.avatar?.url + ImageUrlUtils.ossResizeSuffixForView(wechat_image))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(CircleTransformation())
                .into(wechat_image)
        }
    }

    companion object

    /**
     * Offered when registration reports "wechat_registered". Confirming switches to logging in
     * with the same code, and that login then binds the phone from the intent extras.
     */
    private fun showWeChatAlreadyUsedDialog(wxCode: String) {
        val askDialog = AskDialog.newInstance()
        askDialog.title = this.getResString(R.string.wechat_alread_used)
        askDialog.sureClick(getResString(this, R.string.bind)) {
            loginWithWeChat(wxCode)
        }
        askDialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }


    //将微信code和已经登录的用户绑定
    private fun bindWxAccount(event: AuthCode) {
        // On success, appends "wechat" to login_methods, writes the user back so the store holds
        // the change, posts ShareHelper and closes; a null login_methods stays null. If binding
        // fails but the response carries a user, the bind-account screen opens with that info
        // instead.
        loginViewModel.bindWx(event.code, { bindInfo ->
            if (bindInfo.bindSuccess) {
                val user = SessionStore.user
                user?.apply {
                    user.login_methods = login_methods?.plus("wechat")
                    SessionStore.user = user
                    EventBus.getDefault().post(ShareHelper())
                }
                finish()
            } else if (bindInfo.user != null) {
                AppNavigator.openBindAccount(this@BindWXActivity, bindInfo)
            }
        }, { error ->
            when (error.error.error.code) {
                "already_used" -> {
                    val dialog = AskDialog.newInstance()
                    dialog.title = this.getResString(R.string.wx_has_already_used)
                    dialog.singleButton = true
                    dialog.sureText = this.getResString(R.string.hao)
                    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        })
    }


    /**
     * The callbacks act by position: the first stores the user and binds the phone, the second
     * finishes the activity, and the third calls loading(false).
     */
    private fun loginWithWeChat(wxCode: String) {
        "4\u3001\u5fae\u4fe1\u767b\u5f55".logError()
        loginViewModel.loginWithWeChat(wxCode, {
            saveUserAndBindMobile(it)
        }, {
            finish()
        }, {
            loading(false)
        }
        )
    }

    /**
     * The session user is replaced before the phone bind starts; handleLoginSuccess runs only from
     * bindMobile's callback.
     */
    private fun saveUserAndBindMobile(info: UserInfo) {
        //用户显示把持久化的用户对象保存起来。
        SessionStore.user = info
        "5\u3001\u7ed1\u5b9a\u624b\u673a\u53f7".logError()
        bindMobile(info)
    }

    private fun bindMobile(info: UserInfo) {
        //用传入的手机号、验证码和密码绑定手机号
        val countryCode = intent.getStringExtra(KeyConstants.countryCode)
        val phoneNum = intent.getStringExtra(KeyConstants.phoneNum)
        val verifyCode = intent.getStringExtra(KeyConstants.verifyCode)
        val pwd = intent.getStringExtra(KeyConstants.pwd)
        loginViewModel.bindMobile(countryCode, phoneNum, pwd, verifyCode) {
            this.handleLoginSuccess(info)
        }
    }

    private fun registerMobileWithWeChat(
        wxCode: String?
    ) {
        "3\u3001\u6ce8\u518c\u624b\u673a\u53f7".logError()
        val countryCode = intent.getStringExtra(KeyConstants.countryCode)
        val phoneNum = intent.getStringExtra(KeyConstants.phoneNum)
        val verifyCode = intent.getStringExtra(KeyConstants.verifyCode)
        val pwd = intent.getStringExtra(KeyConstants.pwd)
        // Each !! throws NullPointerException if its extra or the WeChat code is missing, before
        // any request is built.
        userViewModel.registerWithoutPersonInfo(
            RegisterWithoutPersonInfoRequest(
                countryCode!!,
                phoneNum!!,
                verifyCode!!,
                pwd!!,
                wxCode!!
            )
        ).subscribe(
            Consumer<UserInfo> {
                this.handleLoginSuccess(it)
                "3.1 onRegisterSuccess".logError()
            },
            Consumer<Throwable> { e ->
                if (e !is ServerThrowable) {
                    this.alert(e.localizedMessage ?: e.toString())
                    return@Consumer
                }
                val responseError = e.error.error.message
                // Server failures show the server message first, and the code is acted on only
                // after the user taps OK. "wechat_already_bound" opens the already-used notice,
                // "wechat_registered" offers a WeChat login with the same code, and any other code
                // shows the message again.
                this.alert(
                    responseError,
                    onOK = {
                        "3.2 responseError = $responseError}".logError()
                        when (it.error.code) {
                            "wechat_already_bound" -> {
                                showDialog()
                            }
                            "wechat_registered" -> showWeChatAlreadyUsedDialog(wxCode)
                            else -> {
                                "3.3 responseError = $responseError".logError()
                                this.alert(
                                    responseError
                                )
                            }
                        }
                    })
            }
        ).bindToActivityLifecycle(this)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, and request codes not listed below, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodes.changeWechatSuccess -> {
                    // Passes success back to the calling screen before closing.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                // Request code 84 repeats the success handling in bindWxAccount: add "wechat" to
                // the login methods, save the user, post ShareHelper and finish.
                84 -> {
                    val user = SessionStore.user
                    user?.apply {
                        user.login_methods = login_methods?.plus("wechat")
                        SessionStore.user = user
                        EventBus.getDefault().post(ShareHelper())
                    }
                    finish()

                }
            }
        }
    }

    /**
     * This is the same single-button notice as the "already_used" branch of bindWxAccount, used
     * here for "wechat_already_bound".
     */
    private fun showDialog() {
        val dialog = AskDialog.newInstance()
        dialog.title = this.getResString(R.string.wx_has_already_used)
        dialog.singleButton = true
        dialog.sureText = this.getResString(R.string.hao)
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun wxLoginCodeEvent(event: AuthCode) {
        Log.d("MyEventBus", javaClass.name + " WxLoginCodeEvent " + event) //NON-NLS
        // An AuthCode is bound to the logged-in account only when the screen was opened with
        // bindWX set; otherwise the code drives phone registration.
        if (isBindWX) {
            bindWxAccount(event)
        } else {
            "2\u3001\u6dfb\u52a0code = ${event.code}\uff0c\u6ce8\u518c\u624b\u673a\u53f7".logError()
            //拿到了code，接下来注册手机号。
            registerMobileWithWeChat(event.code)
        }
    }

    /**
     * The back button and every other finish call in this class come through here, so the
     * slide-out animation plays on each exit.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}

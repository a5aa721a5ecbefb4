/*
 * Shows the password login screen for a country code and phone number passed in as intent extras.
 * The login button is enabled only once the password has at least six characters. A click sends
 * the password through the account view model and hands a successful result to the shared
 * login-success extension. Forgot-password opens the find-password screen for the same number, and
 * results from child screens either close this screen with RESULT_OK or show a toast after a
 * password change. The companion starts the screen for a result with a slide animation, and finish
 * plays the reverse slide.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.onLoginSuccess as handleLoginSuccess
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showSoft as showSoftInputFromView

class LoginWithPwdActivity : AppBaseActivity() {
    /**
     * Created lazily on the first login click and scoped to this activity through
     * ViewModelProvider, so it survives configuration changes.
     */
    private val loginViewModel: LoginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }

    /**
     * The watcher swaps between these backgrounds and text colors to show the login button's
     * enabled and disabled states.
     */
    private val enabledBackground = R.drawable.default_round_corner_bg_red
    private val disabledBackground = R.drawable.default_round_corner_bg_f4f4f4
    private val enabledTextColor = MyApp.instance.color(R.color.color_FFFFFF)
    /**
     * Stays 0 until onCreate reads it from the activity's resources.
     */
    private var assistTextColor = 0

    //国码
    private lateinit var countryCode: String

    //手机号
    private lateinit var phoneNum: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login_with_pwd)
        findViewById<AppCompatTextView>(ViewIds.forget_pwd).setOnClickListener { onPageStarted() }
        findViewById<AppCompatTextView>(ViewIds.login_button).setOnClickListener { onLoginClick() }
        findViewById<AppCompatImageView>(ViewIds.back).setOnClickListener { finish() }

        // Focuses the password field and raises the keyboard so the user can type right away.
        findViewById<AppCompatEditText>(ViewIds.pwd).requestFocus()
        findViewById<android.view.View>(R.id.pwd).showSoftInputFromView()

        // Both extras are put by open in the companion; for example, code 49 and phone 123 make
        // the label read "+49 123".
        countryCode = intent.getStringExtra(Param.CODE)
        phoneNum = intent.getStringExtra(Param.PHONE)
        findViewById<AppCompatTextView>(ViewIds.phone_num).text = "+$countryCode $phoneNum"

        assistTextColor = resources.getColor(R.color.colorAssistText)
        findViewById<AppCompatEditText>(ViewIds.pwd).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                // The threshold is six characters: 5 typed keeps the button disabled and 6 enables
                // it. A null Editable leaves the current state as it is.
                if (s.isNotEmpty() && s.length >= 6) {
                    findViewById<AppCompatTextView>(ViewIds.login_button).setBackgroundResource(enabledBackground)
                    findViewById<AppCompatTextView>(ViewIds.login_button).setTextColor(enabledTextColor)
                    findViewById<AppCompatTextView>(ViewIds.login_button).isEnabled = true
                } else {
                    findViewById<AppCompatTextView>(ViewIds.login_button).setBackgroundResource(disabledBackground)
                    findViewById<AppCompatTextView>(ViewIds.login_button).setTextColor(assistTextColor)
                    findViewById<AppCompatTextView>(ViewIds.login_button).isEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // The watcher runs only on edits, so the button starts disabled here while the field is
        // still empty.
        findViewById<AppCompatTextView>(ViewIds.login_button).isEnabled = false

    }


    private fun onPageStarted() {
        // Passes the same country code and number so the find-password screen works on this
        // account.
        FindPwdActivity.launcher.start(this, countryCode, phoneNum)

    }

    private fun onLoginClick() {
        findViewById<AppCompatEditText>(ViewIds.pwd).apply {
            // Sends the typed text as it is; only the success callback is supplied, and it runs
            // the login-success extension on this activity.
            loginViewModel.loginWithVerifyCode(countryCode, phoneNum, this.text.toString(), null, {
                //登录成功
                this@LoginWithPwdActivity.handleLoginSuccess(it)

            })
        }
    }


    /**
     * RESULT_OK from a child started under LOGIN_WITH_PWD finishes this screen and passes
     * RESULT_OK on to its caller. RESULT_OK under MODIFY_PWD only shows a toast. Any other result
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.LOGIN_WITH_PWD) {
                setResult(Activity.RESULT_OK)
                finish()
            } else if (requestCode == RequestCodes.MODIFY_PWD) {
                ToastUtils.showToast(this, string(this, R.string.modify_pwd_success))
            }
        }
    }


    companion object {
        /**
         * An alias that delegates to open.
         */
        fun start(activity: Activity, code: String, phone: String) = open(activity, code, phone)

        fun open(activity: Activity, code: String, phone: String) {
            activity.run {
                // Started for a result under LOGIN_WITH_PWD so the caller can learn of a
                // successful login. CLEAR_TOP removes any activities above an existing instance of
                // this screen in the task.
                startActivityForResult(Intent(this, LoginWithPwdActivity::class.java).apply {
                    putExtra(Param.CODE, code)
                    putExtra(Param.PHONE, phone)
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }, RequestCodes.LOGIN_WITH_PWD
                )
                overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }
    }


    /**
     * Overridden so every exit, whether from the back arrow or from onActivityResult, plays the
     * slide-back animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}

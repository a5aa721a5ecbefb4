/*
 * Collects a new password of 6 to 16 characters, then either checks the verification code and logs
 * in, or passes everything on to the profile step. The companion start method packs country code,
 * phone, verification code and type into the intent, and onCreate reads them back. A TextWatcher
 * turns the next button on or off and cuts input longer than 16 characters, while an input filter
 * removes spaces. With type 2, onNextClick calls checkVerifyCode and, when that succeeds,
 * loginWithVerifyCode. Any other type opens ImprovePersonalInfoActivity.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.onLoginSuccess as handleLoginSuccess
import com.renrorel.german.extension.safeText as inputText
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.showSoft as showSoftInput
import com.renrorel.german.utils.showToast
import kotlinx.android.synthetic.main.activity_set_pwd.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 设置密码页面
 */
class SetPwdActivity: AppBaseActivity() {

    companion object {
        /**
         * Starts for a result under RequestCodes.SET_PWD, so the caller learns the outcome through
         * that request code.
         */
        fun start(act: Activity, countryCode: String, phoneNum: String, verifyCode: String, type: Int) {
            val intent = Intent(act, SetPwdActivity::class.java)
            intent.putExtra(Param.COUNTRY_CODE, countryCode)
            intent.putExtra(Param.VERIFY_CODE, verifyCode)
            intent.putExtra(Param.PHONE, phoneNum)
            intent.putExtra(Param.TYPE, type)
            act.startActivityForResult(intent, RequestCodes.SET_PWD)
            act.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this)[LoginViewModel::class.java]
    }

    private val enabledBgRes = R.drawable.default_round_corner_bg_red
    private val disabledBgRes = R.drawable.default_round_corner_bg_f4f4f4

    private val enabledTextColor: Int = MyApp.instance.color(R.color.color_FFFFFF)
    /**
     * Left at 0 until onCreate reads colorAssistText, before any listener can use it.
     */
    private var assistTextColor = 0

    private lateinit var countryCode: String
    private lateinit var verifyCode: String
    private lateinit var phoneNum: String

    private lateinit var pwdListener: TextWatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pwd)
        assistTextColor = color(R.color.colorAssistText)
        // The !! makes onCreate throw when any of these extras is absent, so callers must go
        // through start.
        countryCode = intent.getStringExtra(Param.COUNTRY_CODE)!!
        verifyCode = intent.getStringExtra(Param.VERIFY_CODE)!!
        phoneNum = intent.getStringExtra(Param.PHONE)!!

        back.setOnClickListener { finish() }
        next_button.setOnClickListener { onNextClick() }

        // Lengths 6 to 16 enable the next button, and 0 to 5 disable it. For a 17-character paste,
        // only the first 16 characters are kept, the cursor moves to the end and a toast is shown.
        pwdListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                when(s.length) {
                    in 6..16 -> {
                        setNextButtonState(true)
                    }
                    else -> {
                        if (s.length > 16) {
                            // The watcher is removed while setText runs, so the cut does not call
                            // afterTextChanged again before the listener is added back.
                            pwd.removeTextChangedListener(pwdListener)
                            pwd.setText(pwd.inputText().subSequence(0, 16))
                            pwd.setSelection(pwd.length())
                            pwd.addTextChangedListener(pwdListener)
                            showToast(string(R.string.pwd_over_length))
                        } else {
                            setNextButtonState(false)
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        pwd.addTextChangedListener(pwdListener)
        // Waits 300 ms on the main dispatcher, then focuses the field and raises the soft
        // keyboard.
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            pwd.requestFocus()
            showSoftInput()
        }
        // strip spaces from the entered password
        pwd.filters = arrayOf(object: InputFilter {
            // Returns the inserted text with every space removed, so typing or pasting " ab c"
            // adds "abc". This runs before the TextWatcher sees the change.
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence = source.toString().replace(" ", "")
        })

    }

    private fun setNextButtonState(enabled: Boolean) {
        // Background and text colour are reset only when the enabled state actually changes.
        if (next_button.isEnabled != enabled) {
            next_button.isEnabled = enabled
            next_button.setBackgroundResource(
                if (enabled) enabledBgRes else disabledBgRes
            )
            next_button.setTextColor(if (enabled) enabledTextColor else assistTextColor)
        }
    }

    private fun onNextClick() {
        // The type defaults to 1 when absent. Only 2 takes the verify-then-login path.
        if (intent.getIntExtra(Param.TYPE, 1) == 2) {
            verifyCode()
        } else {
            ImprovePersonalInfoActivity.start(this, countryCode, phoneNum, verifyCode, pwd.text.toString())
        }
    }

    private fun verifyCode() {
        val viewModel = loginViewModel
        // Success goes on to the login call. Failure only hides the loading indicator.
        viewModel.checkVerifyCode(countryCode, phoneNum, verifyCode, VerifyCodeReason.SET_PWD, {
            verifySuccess()
        }, {
            showLoading(false)
        })
    }

    private fun verifySuccess() {
        val viewModel = loginViewModel
        // Logs in with the entered password and the same verification code. The result goes to the
        // onLoginSuccess extension.
        viewModel.loginWithVerifyCode(countryCode, phoneNum, pwd.text.toString(), verifyCode, {
            handleLoginSuccess(it)
        }, {
            showLoading(false)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result for the SET_PWD request is passed up to this screen's own caller, and this
        // screen closes.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SET_PWD) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Every close, including the back button, plays the reverse of the slide used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}

/*
 * Second step of password recovery: it shows the phone number, sends a reset verification code and
 * checks the typed code before opening the new-password screen. The send time is kept in shared
 * preferences, so reopening the screen resumes the 60 second resend countdown on the handler
 * instead of restarting it. A check that comes back active opens ChangePwdActivity. When that
 * screen returns an OK result, this screen passes OK back to its own caller and closes.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color as getColorCompat
import com.renrorel.german.extension.string as getStringCompat
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils

import kotlinx.android.synthetic.main.activity_find_pwd.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FindPwdActivity : AppBaseActivity() {

    companion object {
        /**
         * Returns the companion itself, so callers can write launcher.start(...).
         */
        val launcher: Companion get() = this
        /**
         * Starts this screen for a result under REQUEST_FIND_PWD, passing the country code and
         * phone as extras that onCreate reads back, and slides it in from the right.
         */
        fun start(activity: Activity,
                  countryCode: String,
                  phoneNUm: String) {
            val intent = Intent(activity, FindPwdActivity::class.java)
            intent.putExtra(Param.COUNTRY_CODE, countryCode)
            intent.putExtra(Param.PHONE, phoneNUm)
            activity.startActivityForResult(intent, RequestCodes.REQUEST_FIND_PWD)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half)
        }
    }

    private val loginViewModel: LoginViewModel by lazy { ViewModelProvider(this)[LoginViewModel::class.java] }
    private lateinit var handler: Handler
    /**
     * Set in onCreate from the activity's colors and stays 0 until then.
     */
    private var disabledTextColor: Int = 0
    private lateinit var countryCode: String
    private lateinit var phoneNum: String
    private val enabledBackgroundRes = R.drawable.default_round_corner_bg_red
    private val disabledBackgroundRes = R.drawable.default_round_corner_bg_f4f4f4
    /**
     * Read through the application instance when the activity is constructed, so it does not
     * depend on onCreate having run.
     */
    private val enabledTextColor = MyApp.instance.getColorCompat(R.color.color_FFFFFF)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_pwd)
        countryCode = intent.getStringExtra(Param.COUNTRY_CODE)
        phoneNum = intent.getStringExtra(Param.PHONE)
        phone_num.text = "+$countryCode $phoneNum"
        disabledTextColor = this.getColorCompat(R.color.colorAssistText)
        back.setOnClickListener {
            finish()
        }
        get_verify_code.setOnClickListener {
            onGetVerifyCodeClick()
        }
        next_button.setOnClickListener {
            nextStep()
        }
        // The code view reports completeness, which enables the next button, and emptiness, which
        // shows the tips only while nothing is entered.
        vf_code.setCodeListener(object : InputIdentifyCodeView.Companion.CodeListener {
            override fun onCompletionChanged(completion: Boolean) {
                updateNextButton(completion)
            }

            override fun onEmptyChanged(
                empty: Boolean
            ) {
                if (empty) {
                    if (tips.visibility != View.VISIBLE) {
                        tips.visibility = View.VISIBLE
                    }
                } else {
                    if (tips.visibility != View.GONE) {
                        tips.visibility = View.GONE
                    }
                }
            }
        })
        // Must exist before the countdown block below and before any send click, since both post
        // messages to it.
        handler = CountDownHandler(get_verify_code)
        // Resume the 60 second resend countdown if a code was sent recently
        val lastSendTime = getLastSendTime()
        if (lastSendTime != 0L) {
            // Seconds left in the 60 second window. For a code sent 25 s ago this is 60 - 25 = 35;
            // one sent 75 s ago gives -15 and goes to the else branch.
            val remaining = 60 - ((System.currentTimeMillis() - lastSendTime) / 1000).toInt()
            if (remaining in 1..59) {
                val message = Message.obtain()
                message.what = RequestCodes.MSG_COUNT_DOWN
                message.arg1 = remaining
                handler.sendMessage(message)
            } else {
                // The stored window has run out, so a fresh code is sent. It is posted to the
                // button's queue so it runs after onCreate returns.
                get_verify_code.post {
                    onGetVerifyCodeClick()
                }
            }
        }
        // When no send time is stored, clicks the resend button 300 ms after creation so the
        // first open sends a code.
        if (lastSendTime == 0L) GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            get_verify_code.performClick()
        }
    }

    /**
     * Touches the button only when its enabled state actually changes, and swaps the background
     * and text color together with it.
     */
    private fun updateNextButton(completedAble: Boolean) {
        if (next_button.isEnabled != completedAble) {
            next_button.isEnabled = completedAble
            next_button.setBackgroundResource(
                    if (completedAble) enabledBackgroundRes else disabledBackgroundRes
            )
            next_button.setTextColor(
                    if (completedAble) enabledTextColor else disabledTextColor
            )
        }
    }

    /**
     * Asks the server to check the typed code for the reset reason. A null or false active flag
     * counts as a wrong code and shows a toast.
     */
    private fun nextStep() {
        val verifyCode = vf_code.code
        loginViewModel.checkVerifyCode(countryCode,
                phoneNum, verifyCode, VerifyCodeReason.RESET_PWD, {
            if (it.active == true) {
                onPageFinished()
            } else {
                ToastUtils.show(this, this.getStringCompat(R.string.verify_code_error))
            }
        })
    }

    /**
     * Rereads the code from the view and hands it, with the country and phone, to the new-password
     * screen.
     */
    private fun onPageFinished() {
        val verifyCode = vf_code.code
        ChangePwdActivity.start(this, countryCode, phoneNum, verifyCode)
    }

    /**
     * Stores the send time and starts the countdown at 60 at once, without waiting for the server;
     * only the sent toast waits for the reply.
     */
    private fun onGetVerifyCodeClick() {
        loginViewModel.getVerifyCode(countryCode, phoneNum, VerifyCodeReason.RESET_PWD) {
            ToastUtils.show(this, this.getStringCompat(R.string.verify_code_sent))
        }
        saveSendTime()
        val message = Message.obtain()
        message.what = RequestCodes.MSG_COUNT_DOWN
        message.arg1 = 60
        handler.sendMessage(message)
    }

    /**
     * Shares its key with getLastSendTime, which onCreate uses to resume the countdown on a later
     * open.
     */
    private fun saveSendTime() {
        getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(AppConfig.LAST_VERIFY_CODE_TIME, System.currentTimeMillis())
                .apply()
    }

    /**
     * Returns 0 when nothing was ever stored, which onCreate treats as never sent.
     */
    private fun getLastSendTime(): Long {
        return getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(AppConfig.LAST_VERIFY_CODE_TIME, 0)
    }

    /**
     * Drops pending countdown ticks so that none is handled after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeMessages(RequestCodes.MSG_COUNT_DOWN)
    }

    /**
     * Only an OK result for REQUEST_CHANGE_PWD closes this screen and reports OK to the caller;
     * any other result leaves it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.REQUEST_CHANGE_PWD) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Plays the reverse of the slide used in start whenever the screen closes, whether through
     * back or after a successful reset.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)
    }
}

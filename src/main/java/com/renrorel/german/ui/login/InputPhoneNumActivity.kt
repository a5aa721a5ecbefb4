/*
 * Collects a dialing code and phone number, then routes the user to registration, password login
 * or phone binding based on a server verdict about that number. Two TextWatchers, one on the
 * country-code field and one on the phone field, both feed limitPhoneLength. It trims over-long
 * input and calls setNextButtonState, so the next button follows the shared countryCode field and
 * the current text length. The throttled next button runs checkPhoneNum, which uses either the
 * view model's validatePhone or LoginReq.verifyPhone combined with the FromWechat extra, depending
 * on the "value" extra. Child screens returning OK, or a LoginSuccessEvent, close this screen with
 * RESULT_OK.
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
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.notDoubleClick as throttleClick
import com.renrorel.german.network.req.LoginReq
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.putString
import com.renrorel.german.widget.dialog.AskDialog

import java.io.Serializable
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InputPhoneNumActivity : AppBaseActivity() {

    /**
     * Created on first access through ViewModelProvider scoped to this activity, so it is shared
     * by every validatePhone call made from this screen.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * Filled in onCreate in parallel with countryCodes: the index of a code in countryCodes is
     * also the index of its name here, so the two array resources must stay aligned.
     */
    private lateinit var countryNames: Array<String>

    private lateinit var countryCodes: Array<String>

    /**
     * Dialing code in effect. An empty value means unknown and makes checkPhoneNum reject with a
     * toast. "86" switches limitPhoneLength to an 11-character limit and enables the format check.
     */
    private var countryCode: String = ""

    /**
     * Used only when countryCode is "86": the number must be a 1 followed by exactly ten more
     * digits, so an 11-digit string starting with 2, or a 12-digit one, fails.
     */
    private val phonePattern = Pattern.compile("^1\\d{10}$")

    private val enabledBackgroundRes = R.drawable.default_round_corner_bg_red

    private val disabledBackgroundRes = R.drawable.default_round_corner_bg_f4f4f4

    /**
     * Text color of the enabled next button; assistTextColor, assigned in onCreate, is the
     * disabled counterpart.
     */
    private val enabledColor by lazy {
        color(this, R.color.color_FFFFFF)
    }

    private var assistTextColor = 0

    /**
     * The "value" extra written by start, defaulting to 2. The value 1 makes onCreate clear the
     * phone field and show a prompt, and makes checkPhoneNum use verifyPhone instead of
     * validatePhone.
     */
    private val from by lazy {
        intent?.getIntExtra("value", 2)
    }

    private val fromWechat by lazy {
        // The safe cast yields null when the extra is absent or of another type.
        intent?.getSerializableExtra("account") as? FromWechat?
    }

    private val wechatRegistered by lazy {
        // False when no FromWechat was passed; inside each verifyPhone outcome it chooses between
        // the two follow-up actions.
        fromWechat?.registered ?:false
    }

    /**
     * Kept as a field so limitPhoneLength can detach it while truncating the text and reattach it
     * afterwards, keeping its own setText from calling back into this listener.
     */
    private lateinit var phoneListener: TextWatcher

    private lateinit var countryListener: TextWatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_phone_num)
        findViewById<AppCompatImageView>(ViewIds.back).setOnClickListener {
            finish()
        }
        findViewById<AppCompatTextView>(ViewIds.country).setOnClickListener {
            ChooseCountryCodeActivity.Launcher.startForResult(this, RequestCodes.chooseCountry())
        }
        // Clicks are throttled to one per 1000 ms, and the subscription is bound to the activity
        // lifecycle, so rapid taps produce a single check.
        findViewById<AppCompatTextView>(ViewIds.next_step_button).apply {
            RxTransformers.bindToActivityLifecycle(
                this.throttleClick(1000L).subscribe {
                    checkPhoneNum()
                }, this@InputPhoneNumActivity
            )
        }
        // Assigned before the watchers are attached below, because their first callbacks may
        // disable the button using this color.
        assistTextColor = color(this, R.color.colorAssistText)

        // Loaded before countryListener is registered, since its callback indexes both arrays.
        countryNames = baseContext.resources.getStringArray(R.array.country)
        countryCodes = baseContext.resources.getStringArray(R.array.country_code)

        countryListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }
                val code = s.toString()
                // An empty code field clears the label and falls back to "86", so the 11-character
                // China limit is applied again to the current phone text.
                if (code.isEmpty()) {
                    findViewById<AppCompatTextView>(ViewIds.country).text = ""
                    countryCode = "86"
                    limitPhoneLength(
                        findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
                    )
                } else if (countryCodes.contains(code)) {
                    // For example, if "86" sits at index k of countryCodes, countryNames[k] is
                    // shown and countryCode becomes "86".
                    val index = countryCodes.indexOf(code)
                    countryCode = countryCodes[index]
                    val size = countryNames.size
                    // A code whose index lies beyond the end of countryNames is treated like an
                    // unknown code.
                    if (index >=0 && size > index) {
                        showCountryName(countryNames[index])
                        limitPhoneLength(
                            findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
                        )
                    } else {
                        findViewById<AppCompatTextView>(ViewIds.country).text =
                            this@InputPhoneNumActivity.string(R.string.unknown_phone_country_code)
                        countryCode = ""
                        setNextButtonState(false)
                    }
                } else {
                    // An unknown code empties countryCode, which disables next and makes
                    // checkPhoneNum show a toast if it is reached.
                    findViewById<AppCompatTextView>(ViewIds.country).text =
                        this@InputPhoneNumActivity.string(R.string.unknown_phone_country_code)
                    countryCode = ""
                    setNextButtonState(false)
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

        }
        findViewById<AppCompatEditText>(ViewIds.country_code).addTextChangedListener(
            countryListener
        )

        phoneListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    //异常逻辑
                    return
                }
                // Every edit rechecks the length limit and button state against whichever
                // countryCode is current.
                limitPhoneLength(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

        }
        findViewById<AppCompatEditText>(ViewIds.phone_num).addTextChangedListener(
            phoneListener
        )
        // Setting empty text fires phoneListener, which disables the button through
        // setNextButtonState. The next line then leaves the button disabled whatever state it had
        // before.
        findViewById<AppCompatEditText>(ViewIds.phone_num).setText("")
        findViewById<AppCompatTextView>(ViewIds.next_step_button).isEnabled = false

        // Restores the number and code saved by startRegister or goLoginWithPwd, with the code
        // defaulting to "86". countryCode is assigned before the number is put back, so the
        // phoneListener callback fired by that setText applies the right limit. A saved code that
        // is missing from countryCodes shows the unknown label and empties countryCode.
        this.getString(AppConfig.phoneNumKey, "").let { phoneNum ->
            countryCode = this.getString(AppConfig.countryCodeKey, "86")
            if (phoneNum.isNotEmpty() && countryCode.isNotEmpty()) {
                val index = countryCodes.indexOf(countryCode)
                val size = countryNames.size
                if (index >=0 && size > index) {
                    showCountryName(countryNames[index])
                } else {
                    findViewById<AppCompatTextView>(R.id.country).text = MyApp.instance.string(R.string.unknown_phone_country_code)
                    countryCode = ""
                }
                findViewById<AppCompatEditText>(ViewIds.phone_num).setText(phoneNum)
                findViewById<AppCompatEditText>(ViewIds.phone_num).setSelection(
                    findViewById<AppCompatEditText>(ViewIds.phone_num).length())
            }
        }

        // With value 1 any restored number is discarded. After a 200 ms wait on the main
        // dispatcher, a single-button AskDialog is shown.
        if (from == 1) {
            findViewById<AppCompatEditText>(ViewIds.phone_num).setText("")

            GlobalScope.launch(Dispatchers.Main) {
                delay(200L)
                val fm = supportFragmentManager
                AskDialog.newInstance().run {
                    title = this@InputPhoneNumActivity.string(R.string.bind_phone_num_safe2)
                    singleButton = true
                    sureText = this@InputPhoneNumActivity.string(R.string.ok)
                    show(fm, AskDialog::class.java.simpleName)
                }
            }
        }

        findViewById<AppCompatTextView>(ViewIds.needHelp).setOnClickListener {
            BrowserActivity.launcher.start(this, AppUrlConfig.loginNeedHelp, string(R.string.need_help))
        }
        findViewById<AppCompatEditText>(ViewIds.phone_num).requestFocus()
    }

    private fun isChinaCountryCode() : Boolean = countryCode == "86"

    /**
     * Enforces a maximum of 11 characters for "86" and 20 for any other code. Any length from 1 to
     * the maximum enables next, because the format is only checked later in checkPhoneNum. An
     * empty string disables next. Example with "86": a 12-character paste is cut to its first 11
     * characters, the cursor moves to the end and the button is enabled.
     */
    private fun limitPhoneLength(str: String) {
        if (isChinaCountryCode()) {
            if (str.length !in 1..11) {
                if (str.length > 11) {
                    // Detached so that the setText below does not re-enter this method through
                    // phoneListener.
                    findViewById<AppCompatEditText>(ViewIds.phone_num).removeTextChangedListener(
                        phoneListener
                    )
                    findViewById<AppCompatEditText>(ViewIds.phone_num).setText(
                        str.subSequence(
                            0,
                            11
                        )
                    )
                    // setText resets the cursor, so it is moved back to the end of the trimmed
                    // text.
                    findViewById<AppCompatEditText>(ViewIds.phone_num).setSelection(
                        findViewById<AppCompatEditText>(ViewIds.phone_num).length())
                    findViewById<AppCompatEditText>(ViewIds.phone_num).addTextChangedListener(
                        phoneListener
                    )
                    setNextButtonState(true)
                } else {
                    setNextButtonState(false)
                }
            } else {
                setNextButtonState(true)
            }
        } else {
            // Same flow as the China branch, with 20 as the limit.
            if (str.length !in 1..20) {
                if (str.length > 20) {
                    findViewById<AppCompatEditText>(ViewIds.phone_num).removeTextChangedListener(
                        phoneListener
                    )
                    findViewById<AppCompatEditText>(ViewIds.phone_num).setText(
                        str.subSequence(
                            0,
                            20
                        )
                    )
                    findViewById<AppCompatEditText>(ViewIds.phone_num).setSelection(
                        findViewById<AppCompatEditText>(ViewIds.phone_num).length())

                    findViewById<AppCompatEditText>(ViewIds.phone_num).addTextChangedListener(
                        phoneListener
                    )
                    setNextButtonState(true)
                } else {
                    setNextButtonState(false)
                }
            } else {
                setNextButtonState(true)
            }
        }
    }

    private fun setNextButtonState(next: Boolean) {
        // Restyles only when the enabled state actually changes, and the background, text color
        // and isEnabled always switch together.
        if (findViewById<AppCompatTextView>(ViewIds.next_step_button).isEnabled != next) {
            findViewById<AppCompatTextView>(ViewIds.next_step_button).setBackgroundResource(
                if (next) {
                    enabledBackgroundRes
                } else {
                    disabledBackgroundRes
                }
            )

            findViewById<AppCompatTextView>(ViewIds.next_step_button).setTextColor(
                if (next) {
                    enabledColor
                } else {
                    assistTextColor
                }
            )
            findViewById<AppCompatTextView>(ViewIds.next_step_button).isEnabled = next
        }
    }

    /**
     * Checks run in order: an unknown code is rejected, then a China number that fails
     * phonePattern. Other codes rely only on the watcher's 1 to 20 length limit. When value is not
     * 1, the work passes to validatePhone.
     */
    private fun checkPhoneNum() {
        if (countryCode.isEmpty()) {
            ToastUtils.showToast(this, string(R.string.pls_input_valide_phone_num))
            return
        }

        val inputPhoneNum = findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
        if (isChinaCountryCode()&& !phonePattern.matcher(inputPhoneNum).matches()) {
            ToastUtils.showToast(this, string(R.string.invalide_phone_num))
            return
        }

        if (from != 1) {
            validatePhone()
            return
        }

        // The verifyPhone outcomes, chosen by wechatRegistered. "unused" leads to
        // startRegisterNewAccount when it is true and startWechatRegister otherwise. "bound" leads
        // to cantBind or goLoginWithPhone. "unbound" leads to cantBind or goBindWechat. "invalid"
        // shows a toast. Other codes and the error callback change nothing on screen.
        RxTransformers.bindToActivityLifecycle(
            RxTransformers.applyNetSchedulers(
                LoginReq.verifyPhone(
                    ValidatePhoneModel(phoneNumber = inputPhoneNum, countryCode = countryCode)
                )
            ).compose(RxTransformers.handleResponse()).subscribe({ response ->
                when (response.code) {
                    // 该手机号可以使用
                    "unused" -> {
                        if (wechatRegistered) {
                            startRegisterNewAccount()
                        } else {
                            startWechatRegister(inputPhoneNum)
                        }
                    }

                    // 该手机号已经被绑定
                    "bound" -> {
                        if (wechatRegistered) {
                            cantBind()
                        } else {
                            goLoginWithPhone()
                        }
                    }

                    // 该手机号未绑定
                    "unbound" -> {
                       if (wechatRegistered) {
                           cantBind()
                       } else {
                           goBindWechat(inputPhoneNum)
                       }
                    }

                    // 该手机格式非法
                    "invalid" -> {
                        ToastUtils.show(this, string(R.string.invalide_phone_num))
                    }
                }
            }, {})
            , this)
    }

    /**
     * Sends countryCode and the current field text. "unused" and "no_password_set" go to
     * startRegister with statuses 1 and 2, "already_used" opens password login, and "invalid"
     * shows a toast. The dialogs from cantBind and goLoginWithPhone also call this method, so it
     * runs even when value is 1.
     */
    private fun validatePhone() {
        loginViewModel.validatePhone(
            countryCode,
            findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
        ) {
            when (it.code) {
                "unused" -> {
                    startRegister(1)
                }

                "no_password_set" -> {
                    startRegister(2)
                }

                "already_used" -> {
                    goLoginWithPwd()
                }
                "invalid" -> {
                    ToastUtils.show(
                        this@InputPhoneNumActivity,
                        this@InputPhoneNumActivity.string(R.string.invalide_phone_num))
                }
            }
        }
    }

    private fun startRegisterNewAccount() {
        // Unlike startRegister, this does not save the number and code for the next opening of
        // this screen.
        val inputPhoneNum = findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
        RegisterActivity.Launcher.start(this, countryCode,inputPhoneNum, 3)
    }

    private fun startRegister(status: Int) {
        val phone = findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
        // Saves the pair that onCreate reads back to prefill the form, then passes status through
        // to RegisterActivity unchanged.
        putString(this, AppConfig.phoneNumKey, phone)
        putString(this, AppConfig.countryCodeKey, countryCode)
        RegisterActivity.Launcher.start(this, countryCode, phone, status)
    }

    private fun goLoginWithPwd() {
        val phone = findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
        // Saves the same pair as startRegister before opening the password login screen.
        putString(this, AppConfig.phoneNumKey, phone)
        putString(this, AppConfig.countryCodeKey, countryCode)
        LoginWithPwdActivity.start(this, countryCode, phone)
    }

    // 该手机号已存在
    private fun cantBind() {
        // The confirm button sends the user to the ordinary phone check through validatePhone, and
        // the cancel button uses the OK label.
        val fm = supportFragmentManager
        AskDialog.newInstance().run {
            title = string(R.string.phone_already_register)
            cancelText = string(R.string.ok)
            sureClick(string(R.string.login_with_phone)) {
                validatePhone()
            }
            show(fm, AskDialog::class.java.simpleName)
        }
    }

    // 该手机号存在，是否绑定该手机号
    private fun goBindWechat(phone: String) {
        val fm = supportFragmentManager
        // Confirming starts the WeChat registration with the number that was just verified.
        AskDialog.newInstance().run {
            title = string(R.string.phone_already_register_account)
            sureClick(string(R.string.bind)) {
                startWechatRegister(phone)
            }
            show(fm, AskDialog::class.java.simpleName)
        }
    }

    // 手机号已被绑定
    private fun goLoginWithPhone() {
        val fm = supportFragmentManager
        // Confirming runs validatePhone with the current code and number.
        AskDialog.newInstance().run {
            title = string(R.string.phone_already_bind)
            sureClick(string(R.string.login_with_phone)) {
                validatePhone()
            }
            show(fm, AskDialog::class.java.simpleName)
        }
    }

    private fun startWechatRegister( phone: String) {
        // The identifier is the code from FromWechat, or an empty string when there is no extra or
        // its code is null.
        RegisterActivity.Launcher.start(this, countryCode, phone, 11,identifier = fromWechat?.code ?: "")
    }

    override fun getRegisterType(): Register {
        return Register.CD
    }

    /**
     * Delivered on the main thread. Any LoginSuccessEvent closes this screen with RESULT_OK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginSuccessEvent(@Suppress("UNUSED_PARAMETER") event: LoginSuccessEvent) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showCountryName(name: String) {
        // Four English names are replaced by localized strings, for example "China" becomes the
        // china_cn text. Any other name is shown as given.
        findViewById<AppCompatTextView>(ViewIds.country)
            .text =
            when (name) {
                "Hongkong" -> {
                    MyApp.instance.string(R.string.hongkong_cn)
                }
                "Macao" -> {
                    MyApp.instance.string(R.string.macao_cn)
                }
                "Taiwan" -> {
                    MyApp.instance.string(R.string.taiwan_cn)
                }
                "China" -> {
                    MyApp.instance.string(R.string.china_cn)
                }
                else -> {
                    name
                }
            }
    }

    /**
     * Only RESULT_OK results are handled. After a country is chosen, writing the code into
     * country_code fires countryListener, which may replace the label or clear countryCode if the
     * code is missing from countryCodes. The assignment and limitPhoneLength call that follow then
     * set countryCode to the returned code regardless.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.chooseCountry()) {
                //选择国家后的回调
                data?.let {
                    val countryStr = it.getStringExtra(KeyConstants.keys.countryName())!!
                    showCountryName(countryStr)
                    val codeStr = it.getStringExtra(KeyConstants.keys.countryCode())
                    findViewById<AppCompatEditText>(ViewIds.country_code).setText(codeStr)
                    findViewById<AppCompatEditText>(ViewIds.country_code).setSelection(
                        findViewById<AppCompatEditText>(ViewIds.country_code).length())
                    countryCode = codeStr!!
                    limitPhoneLength(
                        findViewById<AppCompatEditText>(ViewIds.phone_num).text.toString()
                    )
                }
            } else if (requestCode == RequestCodes.inputPhoneNum() || requestCode == RequestCodes.closeOnResult()) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Overriding finish attaches the exit animation to every close, including those from
     * loginSuccessEvent and onActivityResult.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * value defaults to 2, and the FromWechat extra is added only when one is given. The
         * screen starts for result under inputPhoneNum, so a caller that is itself an
         * InputPhoneNumActivity closes too when this one returns OK.
         */
        fun start(activity: Activity, value: Int = 2, wechat: FromWechat? = null) {
            val intent = Intent(activity, InputPhoneNumActivity::class.java)
            intent.putExtra("value", value)
            wechat?.let {
                intent.putExtra("account", it)
            }
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivityForResult(intent, RequestCodes.inputPhoneNum())
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }

        /**
         * Serializable so it can travel as the "account" extra. code is forwarded as the
         * registration identifier, and registered chooses the verifyPhone branches.
         */
        class FromWechat : Serializable{
            var code: String? = null
            var registered: Boolean = false
        }
    }
}

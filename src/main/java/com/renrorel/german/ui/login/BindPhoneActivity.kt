/*
 * Collects a calling code and phone number, keeps the continue button's enabled look in step with
 * the input, and checks the number with the server before going on to registration. onCreate reads
 * the mode from the intent, wires the two TextWatchers and seeds countryCode from a stored
 * setting. Both watchers and the country picker result lead into applyPhoneLengthLimit, which sets
 * the length filter and calls updateNextButton. countryCode is shared state: an empty value means
 * no usable code, and "86" switches on the 11-character limit and the pattern check. checkPhoneNum
 * then calls validatePhone and branches on the returned code string.
 */
package com.renrorel.german.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getString
import com.renrorel.german.widget.dialog.AskDialog
import java.util.regex.Pattern

class BindPhoneActivity: AppBaseActivity() {

    companion object {

        /**
         * Starts this screen for a result under the bindPhone request code, so the caller's
         * onActivityResult sees the outcome. The source extra is only put when non-null. The
         * slide-up enter animation is paired with the slide-down exit in finish.
         */
        fun start(activity: Activity,
                  mode: Int = 3,
                  source: String? = null) {
            val intent = Intent(activity, BindPhoneActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.mode(), mode)
            source?.let {
                intent.putExtra(KeyConstants.ExtraKeys.extraSource(), it)
            }
            activity.startActivityForResult(intent, RequestCodes.Codes.bindPhone())
            activity.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }

    }

    private var mode: Int = 0 // 3 是绑定手机号, 5是替换手机号

    /**
     * countryNames and countryCodes are read as parallel arrays, where the same index pairs a name
     * with its code. An index is checked against countryNames' size before a name is read.
     */
    private lateinit var countryNames: Array<String>
    private lateinit var countryCodes: Array<String>

    /**
     * Stays 0 until onCreate fills it. updateNextButton uses it for the disabled state.
     */
    private var disabledTextColor = 0
    private lateinit var phoneListener: TextWatcher
    private lateinit var countryListener: TextWatcher

    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    /**
     * An empty string marks an unknown code, which checkPhoneNum rejects with a toast. "86"
     * selects the 11-character rules.
     */
    private var countryCode: String = ""

    /**
     * Only applied when countryCode is "86". It needs exactly 11 digits starting with 1:
     * "13912345678" matches, while "2391234567" and "1391234567" do not.
     */
    private val phonePattern = Pattern.compile("^1\\d{10}$")

    private val enabledBackgroundRes = R.drawable.default_round_corner_bg_red
    private val disabledBackgroundRes = R.drawable.default_round_corner_bg_f4f4f4

    private val enabledTextColor = MyApp.instance.color(R.color.color_FFFFFF)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bind_phone_num)

        // Falls back to 3 when the extra is missing. Values other than 3, 4 and 5 keep the
        // layout's own title and button texts.
        mode = intent.getIntExtra(KeyConstants.ExtraKeys.mode(), 3)
        when(mode) {
            3, 4 -> {
                findViewById<AppCompatTextView>(R.id.titleText).text = this.string(R.string.bind_phone_num)
                findViewById<AppCompatTextView>(R.id.next_step_button).text = this.string(R.string.continues)
            }
            5 -> {
                findViewById<AppCompatTextView>(R.id.titleText).text =  this.string(R.string.change_phone_num)
                findViewById<AppCompatTextView>(R.id.next_step_button).text = this.string(R.string.next_step)
            }
        }

        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<AppCompatTextView>(R.id.country).setOnClickListener {
            ChooseCountryCodeActivity.start(this, RequestCodes.Codes.chooseCountryCode())
        }

        findViewById<AppCompatTextView>(R.id.next_step_button).setOnClickListener {
            checkPhoneNum()
        }

        disabledTextColor = color(R.color.colorAssistText)

        // 设置输入框默认时弹出软键盘
        findViewById<AppCompatEditText>(R.id.phone_num).post {
            findViewById<AppCompatEditText>(R.id.phone_num).requestFocus()
        }

        // Loaded before the watchers and the stored-code lookup below, which both index into these
        // arrays.
        with(baseContext) {
            countryNames = resources.getStringArray(R.array.country)
            countryCodes = resources.getStringArray(R.array.country_code)
        }

        // Handles three cases. Empty text clears the name and falls back to "86". A code found in
        // countryCodes shows its name and reapplies the phone limit. Any other text shows the
        // unknown label, clears countryCode and disables the button.
        countryListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return

                val countryCodeText = s.toString()

                when {
                    countryCodeText.isEmpty() -> {
                        findViewById<AppCompatTextView>(R.id.country).text = ""

                        countryCode = "86"

                        applyPhoneLengthLimit(findViewById<AppCompatEditText>(R.id.phone_num).text.toString())
                    }
                    countryCodeText in countryCodes -> {
                        val index = countryCodes.indexOf(countryCodeText)

                        this@BindPhoneActivity.countryCode = countryCodes[index]

                        if (index < 0 || countryNames.size <= index) {
                            findViewById<AppCompatTextView>(R.id.country).text =
                                this@BindPhoneActivity.string(R.string.unknown_phone_country_code)

                            countryCode = ""

                            updateNextButton(false)
                        } else {
                            // 转换成中文类型
                            showCountryName(countryNames[index])

                            applyPhoneLengthLimit(findViewById<AppCompatEditText>(R.id.phone_num).text.toString())
                        }
                    }
                    else -> {
                        findViewById<AppCompatTextView>(R.id.country).text =
                            this@BindPhoneActivity.string(R.string.unknown_phone_country_code)

                        countryCode = ""

                        updateNextButton(false)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        }

        findViewById<AppCompatEditText>(R.id.country_code).addTextChangedListener(countryListener)

        // Re-runs the length rules after every edit of the phone field.
        phoneListener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return

                applyPhoneLengthLimit(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        }

        findViewById<AppCompatEditText>(R.id.phone_num).addTextChangedListener(phoneListener)

        // The watcher is already registered here, so clearing the field runs applyPhoneLengthLimit
        // with "". Because countryCode is still "", that applies the 20-character filter and calls
        // updateNextButton(false).
        findViewById<AppCompatEditText>(R.id.phone_num).setText("")

        findViewById<AppCompatTextView>(R.id.next_step_button).isEnabled = false

        // Reads the stored code with "86" as the default. A code missing from countryCodes shows
        // the unknown label and clears countryCode, so checkPhoneNum will refuse until the user
        // picks or types a known code.
        countryCode = getString(AppConfig.CoterieUtils.countryCodeKey(), "86")

        if (countryCode.isNotEmpty()) {
            val index = countryCodes.indexOf(countryCode)

            if (index < 0 || countryNames.size <= index) {
                findViewById<AppCompatTextView>(R.id.country).text =
                    MyApp.instance.string(R.string.unknown_international_area_code)

                countryCode = ""
            } else {
                // 转换成中文类型
                showCountryName(countryNames[index])
            }

            // Puts the cursor at the end of the phone field.
            with(findViewById<AppCompatEditText>(R.id.phone_num)) {
                setSelection(length())
            }
        }
    }

    /**
     * True only when countryCode is exactly "86". It picks the 11-character branch here and turns
     * on the pattern check in checkPhoneNum.
     */
    private fun onPageStarted() = countryCode == "86"

    /**
     * Replaces the field's filter array on every call: LengthFilter(11) for "86", otherwise
     * LengthFilter(20). The button is enabled for 1 up to the limit characters and disabled for
     * empty text. For example, "86" with "1391" enables it; the full pattern is only checked on
     * click.
     */
    private fun applyPhoneLengthLimit(phone: String) {
        if (onPageStarted()) {
            findViewById<AppCompatEditText>(R.id.phone_num).filters = arrayOf(InputFilter.LengthFilter(11))
        } else {
            findViewById<AppCompatEditText>(R.id.phone_num).filters = arrayOf(InputFilter.LengthFilter(20))
        }

        if (onPageStarted()) {
            if (1 <= phone.length && 11 >= phone.length) {
                updateNextButton(true)
            } else {
                if (phone.length > 11) {
                    with(findViewById<AppCompatEditText>(R.id.phone_num)) {
                        // The watcher is removed around setText so that rewriting the text does
                        // not call this method again from inside itself.
                        removeTextChangedListener(phoneListener)

                        setText(phone.subSequence(0, 12))

                        setSelection(length())

                        addTextChangedListener(phoneListener)
                    }

                    updateNextButton(true)
                } else {
                    updateNextButton(false)
                }
            }
        } else {
            if (1 <= phone.length && 20 >= phone.length) {
                updateNextButton(true)
            } else {
                if (phone.length > 20) {
                    with(findViewById<AppCompatEditText>(R.id.phone_num)) {
                        removeTextChangedListener(phoneListener)

                        setText(phone.subSequence(0, 21))

                        setSelection(length())

                        addTextChangedListener(phoneListener)
                    }

                    updateNextButton(true)
                } else {
                    updateNextButton(false)
                }
            }
        }
    }

    /**
     * Only touches the button when the requested state differs from isEnabled, so repeated calls
     * with the same value change nothing. isEnabled is both the stored state and what gates
     * clicks.
     */
    private fun updateNextButton(enabled: Boolean) {
        if (findViewById<AppCompatTextView>(R.id.next_step_button).isEnabled != enabled) {
            findViewById<AppCompatTextView>(R.id.next_step_button).setBackgroundResource(if (enabled) enabledBackgroundRes else disabledBackgroundRes)

            findViewById<AppCompatTextView>(R.id.next_step_button).setTextColor(if (enabled) enabledTextColor else disabledTextColor)

            findViewById<AppCompatTextView>(R.id.next_step_button).isEnabled = enabled
        }
    }

    /**
     * Checks run in order. An empty countryCode gives a toast. Then, only for "86", a number not
     * matching phonePattern gives a toast. Anything else goes to the asynchronous validatePhone
     * call with checkPhoneExist set, so other codes get only the local length rule before the
     * server check.
     */
    private fun checkPhoneNum() {
        if (countryCode.isEmpty()) {
            ToastUtils.showToast(this, this.string(R.string.pls_input_valide_phone_num))

            return
        }

        if (onPageStarted() && !phonePattern.matcher(findViewById<AppCompatEditText>(R.id.phone_num).text.toString()).matches()) {
            ToastUtils.showToast(this, this.string(R.string.invalide_phone_num))

            return
        }

        loginViewModel.validatePhone(countryCode, findViewById<AppCompatEditText>(R.id.phone_num).text.toString(), checkPhoneExist = true) {
            // Codes not listed below give the user no feedback.
            when(it.code) {
                "invalid" -> { // invalid 表示手机号无效
                    ToastUtils.showToast(this, this.string(R.string.please_input_valid_phone_number))
                }
                "already_used" -> { // already_used 表示手机号已被绑定
                    val dialog = AskDialog.create()
                    dialog.title = string(R.string.phone_already_bound)
                    dialog.singleButton = true
                    dialog.sureText = string(R.string.hao)
                    val fm = supportFragmentManager
                    dialog.show(fm, AskDialog::class.java.simpleName)

                }
                "no_password_set" -> {
                    val dialog = AskDialog.create()
                    dialog.title = string(R.string.phone_already_bound)
                    dialog.singleButton = true
                    dialog.sureText = string(R.string.hao)
                    val fm = supportFragmentManager
                    dialog.show(fm, AskDialog::class.java.simpleName)
                }
                "unused" -> { // unused 表示手机号未使用
                    // Mode 5 passes 10 as the mode to RegisterActivity, forwards this screen's
                    // source extra and closes this screen. Other modes keep this screen open and
                    // pass their own mode through goToRegister.
                    if (mode == 5) {
                        RegisterActivity.start(this, countryCode, findViewById<AppCompatEditText>(R.id.phone_num).text.toString(), 10, extraSource = intent.getStringExtra(KeyConstants.ExtraKeys.extraSource()))

                        finish()
                    } else {
                        goToRegister()
                    }
                }
            }
        }
    }

    /**
     * Reads the phone field at click time and passes the current countryCode and mode. This
     * activity is not finished here.
     */
    private fun goToRegister() {
        val phone = findViewById<AppCompatEditText>(R.id.phone_num).text.toString()

        RegisterActivity.start(this, countryCode, phone, mode)
    }

    /** 展示中文语言的国家名称 */
    private fun showCountryName(countryName: String) {
        // Names other than the four listed are shown unchanged.
        findViewById<AppCompatTextView>(R.id.country).text = when (countryName) {
            "Taiwan" -> MyApp.instance.string(R.string.taiwan_cn)
            "Hongkong" -> MyApp.instance.string(R.string.hongkong_cn)
            "China" -> MyApp.instance.string(R.string.china_cn)
            "Macao" -> MyApp.instance.string(R.string.macao_cn)
            else -> countryName
        }
    }

    /**
     * Results other than RESULT_OK are ignored. For the country picker, setting the code field's
     * text also fires countryListener. countryCode is then set again directly from the returned
     * extra and the phone limit is reapplied, so the picker's code wins.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == RequestCodes.Codes.chooseCountryCode()) {
            data ?: return

            val countryStr = data.getStringExtra(KeyConstants.ExtraKeys.countryName())

            showCountryName(countryStr!!)

            // 国家对应区号
            val codeStr = data.getStringExtra(KeyConstants.ExtraKeys.countryCode())
            // 显示区号
            findViewById<AppCompatEditText>(R.id.country_code).setText(codeStr)
            // 将光标移到最后
            findViewById<AppCompatEditText>(R.id.country_code).setSelection(findViewById<AppCompatEditText>(R.id.country_code).length())

            // 记录国家区号
            this.countryCode = codeStr!!

            applyPhoneLengthLimit(findViewById<AppCompatEditText>(R.id.phone_num).text.toString())
        } else if (requestCode == RequestCodes.Codes.bindPhone()) {
            // An OK result arriving under the bindPhone request code is passed on to this screen's
            // caller before closing.
            this.setResult(Activity.RESULT_OK)

            finish()
        }
    }

    /**
     * Every finish here, from the back arrow, the mode 5 path or the bindPhone result, uses the
     * slide-down exit that matches the enter animation in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
    }
}

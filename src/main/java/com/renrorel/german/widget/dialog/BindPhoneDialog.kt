/*
 * Dialog fragment that binds a phone number to the current user. The user enters a number and a
 * verification code and can pick a country code in a separate activity; that choice comes back
 * through the KeyValueStore "choose_country" stream. Every edit to either field runs
 * updateInputState, which refreshes phoneNum, clears both warnings and toggles the get-code and
 * bind buttons. Get-code first validates the number through the view model, then requests a code
 * and starts the countdown handler. Bind checks the code, calls bindMobile, writes the number into
 * SessionStore.user and dismisses. handler is created in createContentView, so
 * onGetVerifyCodeClick and onDestroy depend on the view having been built first.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R as ViewIds
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.KeyValueStore
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.login.ChooseCountryCodeActivity
import com.renrorel.german.ui.login.CountDownHandler
import com.renrorel.german.ui.login.VerifyCodeReason
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class BindPhoneDialog:BaseFragmentDialog() {
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }
    private lateinit var handler: Handler
    private val disabledColor: Int by lazy { color(R.color.colorAssistText) }
    /**
     * Matches "1" followed by exactly ten digits: "12345678901" (11 digits) matches, while
     * "1234567890" (10 digits) or any number starting with another digit does not.
     */
    private val phonePattern:Pattern = Pattern.compile("^1\\d{10}$")
    private val enabledDrawable:Drawable by lazy {
        MyApp.instance.resources.getDrawable(R.drawable.default_round_corner_bg_red)
    }
    private val disabledDrawable:Drawable by lazy {
        MyApp.instance.createGradientDrawable(
            dp2pxFloat(22f),
            color(R.color.color_F5F5F5)
        )
    }
    private val enabledTextColor: Int = color(R.color.color_FFFFFF)
    /**
     * Starts as "86" and is replaced by each country chosen through the picker; every view-model
     * call and isChinaCode read it.
     */
    private var selectedCode = "86"
    private lateinit var phoneListener:TextWatcher
    /**
     * Assigned on each text edit in updateInputState and again when bind is clicked; checkPhone,
     * checkVerifyCode and onSuccess read it.
     */
    private lateinit var phoneNum:String
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
      val view = inflater.inflate(R.layout.layout_bind_phone, container, false)
        view.findViewById<AppCompatTextView>(ViewIds.id.code).setOnClickListener {
            ChooseCountryCodeActivity.countryPicker.start(requireActivity(),0)
        }
        // A single watcher is attached to both the phone and code fields, so editing either one
        // re-evaluates both buttons.
        phoneListener = object : TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                if (p0 == null){
                    return
                }
                updateInputState()
            }
        }
        val phone = view.findViewById<AppCompatEditText>(ViewIds.id.phone)
        phone.addTextChangedListener(phoneListener)
        val verifyCode = view.findViewById<AppCompatEditText>(ViewIds.id.verifyCode)
        verifyCode.addTextChangedListener(phoneListener)
        view.findViewById<AppCompatTextView>(ViewIds.id.getCode).setOnClickListener {
            checkPhone{
                onGetVerifyCodeClick()
            }
        }
        view.findViewById<AppCompatTextView>(ViewIds.id.code).text =
            String.format(string(R.string.add_number), selectedCode)
        // Each emitted Country replaces selectedCode and relabels the code view through
        // add_number; the subscription is tied to this fragment through bindToFragmentLifecycle.
        KeyValueStore.observe<ChooseCountryCodeActivity.Companion.Country>("choose_country").subscribe(
            Consumer {
                val eveEvent = it
                selectedCode = eveEvent.countryCode
                view.findViewById<AppCompatTextView>(ViewIds.id.code).text =
                    String.format(string(R.string.add_number), selectedCode)
            }
        ).bindToFragmentLifecycle(this)
        // The countdown handler gets the get-code view, the same colours and drawables used for
        // the bind button's states, and the two string ids for the counting and idle labels.
        handler = CountDownHandler(
            view.findViewById<AppCompatTextView>(ViewIds.id.getCode),
            color(R.color.colorAssistText),
            color(R.color.color_FFFFFF),
            MyApp.instance.createGradientDrawable(
                dp2pxFloat(22f),
                color(R.color.color_F5F5F5)
            ),
            MyApp.instance.resources.getDrawable(R.drawable.default_round_corner_bg_red),
            R.string.re_get_verify_code_with_count,
            R.string.get_verify_code
        )
        view.findViewById<AppCompatTextView>(ViewIds.id.bind).setOnClickListener {
            // Re-reads the phone field here so checkVerifyCode sends the number currently shown,
            // not only the one from the last text edit.
            phoneNum = view.findViewById<AppCompatEditText>(ViewIds.id.phone).text.toString()
            checkVerifyCode()
        }
        return view
    }

    /**
     * block runs only when validatePhone returns code "unused". "invalid" shows the invalid-number
     * warning, and any other code is treated as already bound.
     */
    private fun checkPhone(block:()->Unit){
        loginViewModel.validatePhone(selectedCode, phoneNum, true, {
            if (it.code == "unused"){
                block.invoke()
                requireView().findViewById<AppCompatTextView>(ViewIds.id.phoneWarn).text = ""
            }else if(it.code == "invalid"){
                requireView().findViewById<AppCompatTextView>(ViewIds.id.phoneWarn).text =
                    string(R.string.please_input_valid_phone_number)
            }else{
                requireView().findViewById<AppCompatTextView>(ViewIds.id.phoneWarn).text =
                    string(R.string.phone_already_bound)
            }
        })
    }

    private fun checkVerifyCode(){
        val code = requireView().findViewById<AppCompatEditText>(ViewIds.id.verifyCode).text.toString()
        loginViewModel.checkVerifyCode(
            selectedCode, phoneNum, code,
            VerifyCodeReason.BIND_PHONE,
            {
                // Comparing with true treats a null active the same as false, so both show the
                // verify-code error.
                if (it.active == true){
                    onSuccess()
                    requireView().findViewById<AppCompatTextView>(ViewIds.id.codeWarn).text = ""
                }else{
                    requireView().findViewById<AppCompatTextView>(ViewIds.id.codeWarn).text =
                        string(R.string.verify_code_error)
                }
            })
    }

    /**
     * Both fields are re-read at the moment of binding, and "" is passed as the third argument.
     */
    private fun onSuccess(){
        val verifyCode = requireView().findViewById<AppCompatEditText>(ViewIds.id.verifyCode).text.toString()
        val phone = requireView().findViewById<AppCompatEditText>(ViewIds.id.phone).text.toString()
        loginViewModel.bindMobile(
            selectedCode, phone, "", verifyCode
        ){
            // The user object is changed in place and then assigned back to SessionStore.user. If
            // no user is stored, this block is skipped, but the toast and dismiss still run.
            SessionStore.user?.apply {
                phone_number = phoneNum
                country_code = selectedCode
                SessionStore.user = this
            }
            // Toast shortly after the dialog is dismissed
            GlobalScope.async(Dispatchers.Main) {
                delay(200L)
                ToastUtils.toast(string(R.string.bind_success))
            }
            // dismiss runs at once, while the toast posted above appears 200 ms later on the main
            // dispatcher.
            dismiss()
        }
    }

    private fun onGetVerifyCodeClick(){
        // The old warning and any earlier code are cleared before a new code is requested.
        requireView().findViewById<AppCompatTextView>(ViewIds.id.codeWarn).text = ""
        requireView().findViewById<AppCompatEditText>(ViewIds.id.verifyCode).setText("")
        loginViewModel.getVerifyCode(
            selectedCode,
           requireView().findViewById<AppCompatEditText>(ViewIds.id.phone).text.toString(),
            VerifyCodeReason.BIND_PHONE
        ){
            // Only after the request succeeds does the handler receive a countDownCode message
            // with arg1 set to 60.
            val message = Message.obtain()
            message.what = RequestCodes.Codes.countDownCode()
            message.arg1 = 60
            handler.sendMessage(message)
        }
    }

    private fun isChinaCode():Boolean{
        return selectedCode == "86"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued countdown messages so the handler posts nothing more after the fragment
        // is destroyed.
        handler.removeMessages(RequestCodes.Codes.countDownCode())
    }

    /**
     * Worked cases: with code "86", phone "12345678901" and a six-character code, bind is enabled;
     * with code "49", any phone plus a six-character code enables bind. Get-code is enabled
     * whenever the pattern matches, whatever the country, and no branch here turns it off.
     */
    private fun updateInputState(){
        phoneNum  = requireView().findViewById<AppCompatEditText>(ViewIds.id.phone).text.toString()
        requireView().findViewById<AppCompatTextView>(ViewIds.id.codeWarn).text = ""
        requireView().findViewById<AppCompatTextView>(ViewIds.id.phoneWarn).text = ""
        val isChina = isChinaCode()
        val phoneMatch: Boolean = phonePattern.matcher(phoneNum).matches()
        if (phoneMatch){
            setGetCodeEnabled(true)
        }
        // Only +86 numbers must match the mainland pattern before binding
        val phoneNumberEnabled = if (isChina) phoneMatch else true
        if (requireView().findViewById<AppCompatEditText>(ViewIds.id.verifyCode).length() == 6 && phoneNumberEnabled){
            setBindEnabled(true)
        }else{
            setBindEnabled(false)
        }
    }
    private fun setGetCodeEnabled(isEnable:Boolean){
        // The state is changed only when it differs, which keeps the alpha at 1 when enabled and
        // 0.4 when disabled.
        if (requireView().findViewById<AppCompatTextView>(ViewIds.id.getCode).isEnabled != isEnable){
            requireView().findViewById<AppCompatTextView>(ViewIds.id.getCode).isEnabled = isEnable
            requireView().findViewById<AppCompatTextView>(ViewIds.id.getCode).alpha = if (isEnable) 1f else 0.4f
        }

    }

    /**
     * Unlike setGetCodeEnabled, this always rewrites background, text colour and enabled state,
     * switching between the lazily built red and grey looks.
     */
    private fun setBindEnabled(isEnable:Boolean){
        requireView().findViewById<AppCompatTextView>(ViewIds.id.bind).background = if (isEnable) enabledDrawable else disabledDrawable
        requireView().findViewById<AppCompatTextView>(ViewIds.id.bind).setTextColor(if (isEnable) enabledTextColor else disabledColor)
        requireView().findViewById<AppCompatTextView>(ViewIds.id.bind).isEnabled  = isEnable
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}

/*
 * Collects a new password after phone verification and submits it together with the country code,
 * phone number and verification code passed in by start. The three extras are read once in
 * onCreate and held until the next button is tapped. The button is enabled only while the password
 * field holds at least six characters. nextStep hands the values to the account view model, whose
 * callback sets RESULT_OK and closes the screen, and every close goes through finish, so the
 * slide-out animation always plays.
 */
package com.renrorel.german.ui.login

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
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.Param
import com.renrorel.german.utils.RequestCodes

class ChangePwdActivity : AppBaseActivity() {

    /**
     * Created on first access, which happens in nextStep, and scoped to this activity through
     * ViewModelProvider.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(
            LoginViewModel::class.java
        )
    }
    /**
     * Text colour of the disabled next button, set in onCreate.
     */
    private var assistTextColor = 0
    private lateinit var countryCode: String
    private lateinit var phoneNum: String
    private lateinit var vfCode: String

    private val enabledBackgroundRes = R.drawable.default_round_corner_bg_red
    private val disabledBackgroundRes = R.drawable.default_round_corner_bg_f4f4f4

    /**
     * Resolved when the activity object is constructed, through the application instance rather
     * than this activity.
     */
    private val enabledTextColor = MyApp.instance.color(R.color.color_FFFFFF)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        assistTextColor = color(R.color.colorAssistText)
        // Each !! throws if its extra is missing. start always puts all three, so the screen has
        // to be opened through start.
        countryCode = intent.getStringExtra(Param.COUNTRY_CODE)!!
        phoneNum = intent.getStringExtra(Param.PHONE)!!
        vfCode = intent.getStringExtra(Param.VERIFY_CODE)!!
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener { finish() }


        findViewById<AppCompatTextView>(R.id.next_button).setOnClickListener {
            nextStep()
        }

        findViewById<AppCompatEditText>(R.id.pwd).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if(s == null){
                    return
                }

                // Six characters is the minimum. A five-character entry keeps the button disabled,
                // the sixth character enables it, and deleting back to five disables it again.
                if(s.length>=6){
                    updateNextButton(true)
                }else{
                    updateNextButton(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    private fun updateNextButton(enabled: Boolean) {
        // Returns early when the state is unchanged, so typing past six characters does not reset
        // the background and colour on every keystroke.
        if (findViewById<AppCompatTextView>(R.id.next_button).isEnabled == enabled) {
            return
        }
        findViewById<AppCompatTextView>(R.id.next_button).isEnabled = enabled
        findViewById<AppCompatTextView>(R.id.next_button).setBackgroundResource(if (enabled) enabledBackgroundRes else disabledBackgroundRes)
        findViewById<AppCompatTextView>(R.id.next_button).setTextColor(if (enabled) enabledTextColor else assistTextColor)
    }




    /**
     * Reached only from the changePassword callback. RESULT_OK tells the activity that called
     * start that the password was changed.
     */
    private fun onPageStarted() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun nextStep() {
        // Sends the field's current text at tap time. The trailing lambda given to changePassword
        // is what closes the screen with RESULT_OK.
        loginViewModel.changePassword(countryCode , phoneNum , vfCode , findViewById<AppCompatEditText>(R.id.pwd).text.toString()){
            onPageStarted()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes an OK result for request CHANGE_PWD back to the caller and closes this screen
        // too.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.CHANGE_PWD) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Overriding finish attaches the exit animation to every close path: the back arrow, the
     * forwarded result and a successful change.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * 启动修改密码
         * @param activity Activity
         * @param countryCode String
         * @param phoneNum String
         * @param vfCode String
         */
        fun start(activity: Activity, countryCode: String, phoneNum: String, vfCode: String) {
            val intent = Intent(activity, ChangePwdActivity::class.java)
            intent.putExtra(Param.COUNTRY_CODE, countryCode)
            intent.putExtra(Param.PHONE, phoneNum)
            intent.putExtra(Param.VERIFY_CODE, vfCode)
            // CHANGE_PWD is the request code the caller will see in its onActivityResult. This
            // entry animation pairs with the one played in finish.
            activity.startActivityForResult(intent, RequestCodes.CHANGE_PWD)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

}

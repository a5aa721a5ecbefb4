/*
 * Shows the agreement step of creating a space, where a checkbox-style toggle decides whether the
 * next button can be pressed. An optional invite code arrives as an intent extra and is passed on
 * unchanged to CreateSpaceNameActivity. The next screen is started with the shared request code,
 * and an OK result from it makes this screen report OK too and close, so a finished flow unwinds
 * back through it. Each call to finish plays the reverse slide animation.
 */
package com.renrorel.german.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_create_space_info.*
import kotlinx.android.synthetic.main.activity_create_space_info.info_check_bg as check
import kotlinx.android.synthetic.main.activity_create_space_info.info_check_bg

class CreateSpaceInfoActivity : AppBaseActivity() {

    companion object {
        // A request code of -1 starts the screen without waiting for a result
        fun start(activity: Activity?, requestCode: Int = -1, inviteCode: String? = null) {
            val intent = Intent(activity, CreateSpaceInfoActivity::class.java)
            // The extra is put even when inviteCode is null, so getStringExtra at the next step
            // returns null in that case.
            intent.putExtra("inviteCode", inviteCode)
            if (requestCode == -1) {
                activity?.startActivity(intent)
            } else {
                activity?.startActivityForResult(intent,requestCode)
            }
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current,R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Mirrors the toggle; it is only written inside updateCheckedUi, so the field and the views
     * change together.
     */
    private var checked = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_info)

        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Each tap flips the current state, e.g. checked true leads to updateCheckedUi(false),
        // which disables the next button.
        check.setOnClickListener {
            if (checked) {
                updateCheckedUi(false)
            } else {
                updateCheckedUi(true)
            }
        }
        // The screen opens in the accepted state, so the next button is usable at once.
        updateCheckedUi(true)

        goNext.setOnClickListener {
            // The shared request code routes the next screen's result back to onActivityResult
            // here.
            CreateSpaceNameActivity.start(this, "", RequestCodes.Codes.requestCode, this.intent.getStringExtra("inviteCode"))
        }

        admin_agreement.setOnClickListener {
            BrowserActivity.launcher.start(this, AppUrlConfig.adminProtocol)
        }
    }

    /**
     * update is the target state: true shows the check mark and enables a red next button, false
     * hides the mark and disables a grey one.
     */
    private fun updateCheckedUi(update: Boolean) {
        if (update) {
            info_check_bg.setBackgroundResource(R.drawable.default_create_info_selected_button)
            info_check.visibility = View.VISIBLE
            goNext.setBackgroundResource(R.drawable.default_round_corner_bg_red)
            goNext.isEnabled = true
            goNext.setTextColor(color(R.color.color_FFFFFF))
            checked = true
        } else {
            info_check_bg.setBackgroundResource(R.drawable.default_create_info_select_button)
            info_check.visibility = View.GONE
            goNext.setBackgroundResource(R.drawable.default_round_corner_bg_f4f4f4)
            goNext.isEnabled = false
            goNext.setTextColor(color(R.color.colorAssistText))
            checked = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or differently coded result leaves this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.Codes.requestCode) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,R.anim.activity_anim_current_to_right)
    }

}

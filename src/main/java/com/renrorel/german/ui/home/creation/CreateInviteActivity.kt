/*
 * Asks for an invite code and, when Next is tapped, checks it through the coterie view model
 * before moving on in the space creation flow. A text watcher keeps Next disabled and grey while
 * the field is blank, and enabled in the title colour otherwise. A valid code opens
 * CreateSpaceInfoActivity while skipTypeChoice is true, and otherwise opens
 * CreateChooseTypeActivity with the code and the create-space request code. An invalid or empty
 * code only shows a toast. An OK result for that request code closes this screen, and the status
 * bar is transparent, with the layout drawn beneath it.
 */
package com.renrorel.german.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils

class CreateInviteActivity : AppBaseActivity() {

    private val coteOperationViewModel by lazy{
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val skipTypeChoice= true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_invite)
        // Pads the root view for the status bar, because applyStatusBarStyle makes the bar
        // transparent and lays content out behind it.
        this.applyStatusBarPadding(findViewById<RelativeLayout>(R.id.createInviteRootView))

        findViewById<EmojiAppCompatTextView>(R.id.cancel).setOnClickListener {
            finish()
        }

        findViewById<EmojiAppCompatEditText>(R.id.inviteCode).addTextChangedListener(inviteCodeWatcher)
        findViewById<EmojiAppCompatTextView>(R.id.next).setOnClickListener{
            onPageStarted()
        }
    }

    /**
     * Reads the field at click time, and the callback's available flag decides between moving on
     * and showing an error toast.
     */
    private fun onPageStarted() {
        findViewById<EmojiAppCompatEditText>(R.id.inviteCode).text.toString().let{
            // Only an empty string is rejected here; text made only of spaces is passed on to
            // checkInviteCode.
            if (!it.isEmpty()) {
                coteOperationViewModel.checkInviteCode(it, {resp ->
                    if (resp.available) {
                        if(skipTypeChoice){
                            // The typed code is not handed on in this branch; only the type
                            // chooser receives it.
                            CreateSpaceInfoActivity.start(this)
                        }else {
                            CreateChooseTypeActivity.start(this, RequestCodes.Codes.createSpaceRequestCode(), it)
                        }
                    } else {
                        ToastUtils.showToast(this, string(this, R.string.invite_error))
                    }
                })
            } else {
                ToastUtils.showToast(this, string(this, R.string.invite_null))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            // CreateChooseTypeActivity returns RESULT_OK for this code after its own name screen
            // succeeds, so both screens close together.
            if(requestCode== RequestCodes.Codes.createSpaceRequestCode()){
                finish()
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 23 the light-status-bar flag gives dark icons over the transparent bar,
            // while API 21 and 22 get only the full-screen layout.
            window.decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }

            window.statusBarColor = Color.TRANSPARENT
        }
    }

    override fun isStatusBarColored(): Boolean {
        return false
    }

    companion object Launcher{

        fun start(activity: Activity?) {
            val intent = Intent(activity, CreateInviteActivity::class.java)
            activity?.startActivity(intent)
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    /**
     * Built when the activity is constructed, before onCreate registers it; the findViewById calls
     * inside run only on text changes, after the layout is set.
     */
    private val inviteCodeWatcher =
        object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Null, empty and whitespace-only text all count as blank, so "  " disables Next.
                if (s == null || s.isBlank()) {
                    findViewById<EmojiAppCompatTextView>(R.id.next).let {
                        it.isEnabled = false
                        findViewById<EmojiAppCompatTextView>(R.id.next).setTextColor(
                            this@CreateInviteActivity.color(
                                R.color.color_C3C3C3
                            )
                        )
                    }
                } else {
                    findViewById<EmojiAppCompatTextView>(R.id.next).let {
                        it.isEnabled = true
                        findViewById<EmojiAppCompatTextView>(R.id.next).setTextColor(
                            this@CreateInviteActivity.color(
                                R.color.colorTitleTextLevel1
                            )
                        )
                    }
                }
            }
        }
}

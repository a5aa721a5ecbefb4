/*
 * Lets the user edit their nickname, starting from the session user's current name, and either
 * posts the new name over EventBus or saves it through the view model before closing. onCreate
 * sets up the layout, then onPageStarted wires the toolbar, prefills the field, adds the length
 * watcher and handles the confirm button. The confirm button trims the text and rejects it when
 * empty, just closes when it is unchanged, and otherwise calls update. Back and the toolbar arrow
 * go through exit, which asks for confirmation when there is unsaved text.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.safeText as getTextValue
import com.renrorel.german.extension.safeEndSelection as moveCursorToEnd
import com.renrorel.german.network.viewmodel.SpaceMemberViewModel as UserViewModel
import com.renrorel.german.store.SessionStore as UserStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.showSoft as showSoftKeyboard
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_my_name.*
import org.greenrobot.eventbus.EventBus

class MyNameActivity : AppBaseActivity() {
    companion object Launcher {
        /**
         * Returns the companion object itself, so callers can reach start through this property as
         * well as directly.
         */
        val launcher: Launcher get() = this
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, MyNameActivity::class.java))
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this).get(
            UserViewModel::class.java
        )
    }
    /**
     * Holds the field's text as it was just before the latest edit, so afterTextChanged can roll
     * back to it.
     */
    private var nickname = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_name)
        midTitle.text = this.string(R.string.nickname)

        onPageStarted()

        clear.setOnClickListener {
            if (nameEdit.getTextValue().isNotEmpty()) {
                nameEdit.setText("")
            }
        }
    }

    private fun onPageStarted() {
        toolbar.navigationIcon = this.getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            exit()
        }
        midDesc.setText(R.string.finish)
        val mine = UserStore.user
        // Puts the cursor after the prefilled name; when there is no session user or nickname the
        // field stays empty.
        mine?.nickname?.let {
            nameEdit.setText(it)
            nameEdit.setSelection(it.length)
        }
        // Focus and the soft keyboard are applied 300 ms later, not at once in onCreate.
        Handler().postDelayed({
            nameEdit.requestFocus()
            nameEdit.showSoftKeyboard()
        }, 300)
        nameEdit.addTextChangedListener(nameWatcher)
        descLayout.setOnClickListener {
            val nickName = nameEdit.getTextValue().trim()
            if (nickName.isNotEmpty()) {
                // The trimmed text is compared, so " Anna " against a stored "Anna" counts as
                // unchanged and the screen just closes.
                if (nickName.toString() != UserStore.user?.nickname) {
                    update()
                } else {
                    finish()
                }
            } else {
                ToastUtils.showToast(this@MyNameActivity, this@MyNameActivity.string(R.string.input_empty))
            }
        }
    }

    private fun update() {

        val name = nameEdit.getTextValue().trim().toString()
        // With the feature enabled the name travels only inside the event and no network request
        // is made. Otherwise the session user is replaced by the server's reply and an event
        // without a name is posted.
        if (isFeatureEnabled()) {
            EventBus.getDefault().post(MyInfoEvent(name))
            finish()
        } else {
            userViewModel.updateNickname(name, {
                ToastUtils.showToast(this@MyNameActivity, this@MyNameActivity.string(R.string.space_info_succeed))
                UserStore.user = it
                EventBus.getDefault().post(MyInfoEvent())
                finish()
            }, {
                // On failure only the loading state is cleared; the screen stays open so the user
                // can retry.
                loading(false)
            })
        }

    }

    private fun exit() {
        // Unlike the confirm button, this compares the untrimmed text, so "Anna " against "Anna"
        // still opens the dialog.
        if (nameEdit.getTextValue().isNotEmpty() && nameEdit.getTextValue().toString() != UserStore.user?.nickname) {
            val dialog = AskDialog.create()
            dialog.title = this.string(R.string.exit_edit)
            // Only the confirm button closes the screen; the cancel option leaves the user in the
            // editor.
            dialog.sureClick(this.string(R.string.exit)) { finish() }
            dialog.cancelText = this.string(R.string.re_edit)
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            finish()
        }
    }

    /**
     * Each setText below fires this watcher again. beforeTextChanged then records the over-long
     * text, but the new length is at most 32, so the recursion stops after one pass.
     */
    private val nameWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            nickname = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Keeps the name at 32 characters, restoring the previous text when there was one within
        // that limit
        override fun afterTextChanged(s: Editable?) {
            // For example, with "Anna" in the field, pasting to reach 40 characters restores
            // "Anna". If the field was blank before, the first 32 characters are kept.
            if ((s?.length ?: 0) > 32) {
                if (nickname.isBlank() || nickname.length > 32) {
                    nameEdit.setText(s?.subSequence(0, 32))
                    nameEdit.moveCursorToEnd()
                } else {
                    nameEdit.setText(nickname)
                    nameEdit.moveCursorToEnd()
                }
            }
        }
    }

    /**
     * Every way of leaving the screen comes through here and plays the reverse slide animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    override fun onBackPressed() {
        // The same check as exit, so an unchanged or empty field closes without a dialog.
        if (nameEdit.getTextValue().isNotEmpty() && nameEdit.getTextValue().toString() != UserStore.user?.nickname) {
            exit()
        } else {
            finish()
        }
    }
}

/*
 * Lets the user edit a punch name of at most 32 characters and save it for the space id held in
 * preferences. onCreate fills the field from the "name" extra and installs the toolbar, the finish
 * menu and the length watcher through onPageFinished. The finish menu item sends the trimmed name
 * through PunchViewModel; its callback posts a PunchTitleEvent and closes the screen. The back
 * arrow and the back key both go through exit(), which asks before leaving when the text has
 * changed. Every close runs through the overridden finish(), so the slide-out animation always
 * plays.
 */
package com.renrorel.german.ui.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.safeEndSelection as moveCursorToEnd
import com.renrorel.german.extension.safeText as textOf
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTitleEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getString as readPreference
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_coterie_name.*
import org.greenrobot.eventbus.EventBus

class PunchNameActivity : AppBaseActivity() {

    /**
     * Falls back to an empty string when the extra is missing; it is passed unchanged to
     * setPunchExtras.
     */
    private val identifier by lazy { intent?.getStringExtra(KeyConstants.identifierKey) ?: "" }

    private val punchViewModel by lazy { ViewModelProvider(this).get(PunchViewModel::class.java) }

    /**
     * Holds the text as it was just before the latest edit, so afterTextChanged can restore it.
     */
    private var currentText: String = ""
    /**
     * The name the screen opened with; exit() compares against it to decide whether to ask for
     * confirmation.
     */
    private var originalName: String = ""

    // Keeps the name at most 32 characters, falling back to the text before the change when it overflows
    private val nameWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.length > 32) {
                // A blank previous text means there is nothing to roll back to, so the first 32
                // characters are kept: pasting 40 characters into an empty field leaves 32. With
                // "abc" already present, pasting 30 more gives 33 characters and the field returns
                // to "abc".
                if (currentText.isBlank()) {
                    // setText runs the watcher again, but the new text has at most 32 characters,
                    // so it does not recurse further.
                    nameEdit.setText(s.subSequence(0, 32))
                    nameEdit.moveCursorToEnd()
                } else {
                    nameEdit.setText(currentText)
                    nameEdit.moveCursorToEnd()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            currentText = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_name)
        midTitle.text = getResString(this, R.string.activity_name)
        onPageFinished()

        intent?.getStringExtra("name")?.let {
            originalName=it
            nameEdit.setText(it)
            // Puts the cursor after the prefilled name so typing appends to it.
            nameEdit.setSelection(it.length)
        }

        clear.setOnClickListener {
            if (nameEdit.text?.isNotEmpty() == true) {
                nameEdit.setText("")
            }
        }
    }

    private fun onPageFinished() {
        toolbar.apply {
            navigationIcon = getSvgDrawable(this@PunchNameActivity, R.drawable.svg_back_dark)
        }.setNavigationOnClickListener { exit() }
        toolbar.inflateMenu(R.menu.toolbar_finish)
        toolbar.setOnMenuItemClickListener(ToolbarMenuListener(this))
        nameEdit.addTextChangedListener(nameWatcher)

    }


    /**
     * Every item click does the same work and returns true; the menu inflated here contains only
     * toolbar_finish.
     */
    private class ToolbarMenuListener(private val activity: PunchNameActivity) : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            activity.run {
                // Text made only of spaces trims to empty and shows the input_empty toast instead
                // of saving.
                nameEdit.text?.trim()?.let {
                    if (it.isNotEmpty()) {
                        val spaceId = activity.readPreference(PunchSettingActivity.spaceIdKey, "")
                        // With no stored space id, nothing is sent and no message is shown.
                        if (spaceId.isNotEmpty()) {
                            punchViewModel.setPunchExtras(identifier, spaceId, it.toString()) {
                                // Posts the trimmed title so other screens can update, then closes
                                // this one; both steps run only inside the view model's callback.
                                EventBus.getDefault().post(PunchTitleEvent(it.toString().trim()))
                                finish()
                            }
                        }
                    } else {
                        ToastUtils.showToast(activity, getResString(activity, R.string.input_empty))
                    }
                }
            }
            return true
        }
    }

    private fun exit() {
        // The dialog appears only when the field is non-empty and differs from originalName.
        // Clearing the field, or leaving the name unchanged, closes the screen at once.
        if (nameEdit.textOf().isNotEmpty()&&nameEdit.textOf().toString()!=originalName) {
            val dialog = AskDialog.create()
            dialog.title = getResString(this, R.string.exit_edit)
            dialog.sureClick(getResString(this, R.string.exit)) {
                finish()

            }
            dialog.cancelText = getResString(this, R.string.re_edit)
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            finish()
        }
    }

    /**
     * Every close path goes through here, so the matching exit animation runs each time.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onBackPressed() {
        exit()
    }

    companion object {
        /**
         * Returns the companion itself, so PunchNameActivity.launcher.start(...) and
         * PunchNameActivity.start(...) are the same call.
         */
        val launcher: Companion get() = this
        fun start(activity: Activity, identifier: String, name: String) {
            val intent = Intent(activity, PunchNameActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey, identifier)
            intent.putExtra("name", name)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}

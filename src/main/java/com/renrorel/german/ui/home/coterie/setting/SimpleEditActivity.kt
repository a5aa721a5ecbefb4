/*
 * Hosts a one-field text editor that reads its title, hint, starting text, length limit and
 * empty-allowed flag from launch extras, and returns the trimmed text as an OK result. The
 * companion start method writes those extras and launches for a result, and the lazy properties
 * read them back. A text watcher truncates over-long input and keeps the counter and the complete
 * action's dimming in step. Back and the navigation icon both go through requestExit, which asks
 * before discarding changes, and the overridden finish plays the closing animation on every exit
 * path.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.safeText as getTextString
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.utils.showSoft as showKeyboard
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_simple_edit.*

class SimpleEditActivity : AppBaseActivity() {

    // When true, an empty or blank entry may be submitted; it defaults to false if the extra is
    // missing.
    private val contentNullable by lazy {
        intent?.getBooleanExtra(KeyConstants.keys.contentNullableKey(), false) ?: false
    }

    private val inputText by lazy {
        intent?.getStringExtra(KeyConstants.keys.inputTextKey()) ?: ""
    }

    private val hintText by lazy {
        intent?.getStringExtra(KeyConstants.keys.hintTextKey()) ?: ""
    }

    private val titleText by lazy {
        intent?.getStringExtra(KeyConstants.keys.titleTextKey()) ?: ""
    }

    // Int.MAX_VALUE means no limit: setupToolbar then hides both counters, and the watcher never
    // truncates.
    private val maxLength by lazy {
        intent?.getIntExtra(KeyConstants.keys.maxLengthKey(), Int.MAX_VALUE) ?: Int.MAX_VALUE
    }

    // True when launched with starting text, which makes requestExit compare against that text
    // instead of checking for emptiness.
    private val toEdit by lazy {
        inputText.isNotEmpty()
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            s?.also {
                // Cut the trimmed input back to maxLength when it grows too long
                if (it.trim().length > maxLength) {
                    // Replacing the text fires this watcher again, and the shortened text then
                    // takes the else branch. E.g. with maxLength 5, "abcdef" becomes "abcde" and
                    // the counter shows 5; leading and trailing spaces are dropped as well.
                    edit.setText(it.trim().subSequence(0, maxLength))
                    edit.showKeyboard()
                } else {
                    tvCount.text = "${it.trim().length}"
                    updateSubmitButton()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_edit)
        setupToolbar()
        midTitle.text = titleText
        edit.hint = hintText
        // The watcher was attached in setupToolbar, so this setText already updates the counter
        // and the dimming for the starting text.
        edit.setText(inputText)
        edit.showKeyboard()
        updateSubmitButton()
    }

    private fun setupToolbar() {
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            requestExit()
        }
        midDesc.text = string(R.string.complete)
        midDesc.setTextColor(color(R.color.colorToolBarText))
        midDesc.setOnClickListener {
            // The complete action is only dimmed, never disabled, so blank input is rejected here
            // with a toast.
            if (edit.getTextString().trim().isEmpty() && !contentNullable) {
                ToastUtils.showToast(this@SimpleEditActivity, string(R.string.input_empty))
                return@setOnClickListener
            }
            submitInput()
        }
        edit.addTextChangedListener(textWatcher)

        if (maxLength != Int.MAX_VALUE) {
            tvMaxCount.text = string(R.string.max_x).format(maxLength)
            tvCount.text = "0"
        } else {
            tvMaxCount.setVisible(false)
            tvCount.setVisible(false)
        }
    }

    private fun updateSubmitButton() {
        // Alpha 0.4 shows that tapping complete would be refused, matching the check in the click
        // listener.
        if (edit.getTextString().trim().isEmpty() && !contentNullable) {
            midDesc.alpha = 0.4f
        } else midDesc.alpha = 1f
    }

    private fun submitInput() {
        // The result is trimmed; when contentNullable is true it may be an empty string.
        val input = edit.getTextString().trim().toString()
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(KeyConstants.keys.resultKey(), input)
        })
        finish()
    }

    private fun requestExit() {
        // Leave directly when nothing was changed, otherwise ask first
        val sureToExit = if (toEdit) {
            // E.g. starting text "abc" and current text "abc " are equal once trimmed, so the
            // activity closes without the dialog.
            edit.getTextString().trim() == inputText
        } else {
            edit.getTextString().trim().isEmpty()
        }
        if (sureToExit) {
            finish()
            return
        }

        val dialog = AskDialog.create()
        dialog.title = string(R.string.exit_edit)
        dialog.sureClick(string(R.string.exit), { finish() })
        dialog.cancelText = string(R.string.re_edit)
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    // Every exit path, including the dialog's exit button and submitInput, passes through here and
    // gets the closing animation.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    override fun onBackPressed() {
        requestExit()
    }

    companion object {
        /**
         * Writes the extras that the lazy properties read back; the caller receives the text in
         * onActivityResult under resultKey, with the given requestCode.
         */
        fun start(
            activity: Activity,
            contentNullable: Boolean = false,
            titleText: String = "",
            inputText: String = "",
            hintText: String = "",
            maxLength: Int = Int.MAX_VALUE,
            requestCode: Int = 80
        ) {
            Intent(activity, SimpleEditActivity::class.java).run {
                putExtra(KeyConstants.keys.contentNullableKey(), contentNullable)
                putExtra(KeyConstants.keys.titleTextKey(), titleText)
                putExtra(KeyConstants.keys.inputTextKey(), inputText)
                putExtra(KeyConstants.keys.hintTextKey(), hintText)
                putExtra(KeyConstants.keys.maxLengthKey(), maxLength)
                activity.startActivityForResult(this, requestCode)
                activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }
    }

}

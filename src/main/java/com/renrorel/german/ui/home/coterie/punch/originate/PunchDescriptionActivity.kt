package com.renrorel.german.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher

import androidx.lifecycle.ViewModelProvider

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color as getResColor
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.safeText as getTextString
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDescriptionEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getString as getStoredString
import com.renrorel.german.widget.StatusBarHelper
import com.renrorel.german.widget.dialog.AskDialog

import kotlinx.android.synthetic.main.activity_punch_desc.*

import org.greenrobot.eventbus.EventBus

class PunchDescriptionActivity : AppBaseActivity() {

    companion object {
        /**
         * Callers pass the coterie identifier and the current description; the description
         * pre-fills the editor and is the baseline that confirmExit compares the edited text
         * against.
         */
        fun start(activity: Activity, identifier: String, desc: String) {
            val intent = Intent(activity, PunchDescriptionActivity::class.java).apply {
                putExtra(KeyConstants.ExtraKeys(), identifier)
                putExtra("desc", desc)
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * A missing extra becomes an empty identifier, which is still passed to the cache lookup and
     * to setPunchInfo.
     */
    private val identifier by lazy {
        intent?.getStringExtra(KeyConstants.ExtraKeys()) ?: ""
    }

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }

    /**
     * Stays null when the "desc" extra is absent, so any non-empty edit counts as a change in
     * confirmExit.
     */
    private var desc: String? = null

    /**
     * One limit drives the input filter, the remaining-count label and the save check in
     * clearFloatAudio.
     */
    private var maxLength = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_punch_desc)
        StatusBarHelper.setup(this)
        intent?.getStringExtra("desc")?.let {
            desc = it
        }
        onPageFinished()
    }

    private fun onPageFinished() {
        midTitle.text = getResString(this, R.string.active_introduce)
        midDesc.typeface = Typeface.DEFAULT_BOLD

        val coterie = SingleCoterieCache.getCoterie(identifier)
        // When the coterie or its space is missing, the editor gets no text, counter, filter or
        // finish handler; back presses still go through confirmExit.
        if (coterie != null && coterie.space != null) {
            toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)

            midDesc.text = getResString(this, R.string.finish)
            midDesc.setOnClickListener { clearFloatAudio() }
            toolbar.setNavigationOnClickListener { confirmExit() }

            // The counter shows remaining characters: a 30-character description shows 1970, and
            // no description shows 2000.
            desc?.let {
                nameEdit.setText(it)
                nameEdit.setSelection(it.length)
                textNum.text = "${maxLength - it.length}"
            } ?: kotlin.run {
                textNum.text = "$maxLength"
            }
            // The watcher is attached after setText, so the counter for the pre-filled text is set
            // by hand just above.
            nameEdit.addTextChangedListener(textWatcher)

            // LengthFilter caps typed or pasted text at maxLength characters.
            val filterArray = arrayOfNulls<InputFilter>(1)
            filterArray[0] = InputFilter.LengthFilter(maxLength)
            nameEdit.filters = filterArray
            textNum.setTextColor(resources.getColor(R.color.colorAssistText))
        }
    }

    private fun clearFloatAudio() {
        // Over-long text shows a toast and returns without saving, posting or closing.
        if (nameEdit.getTextString().length > maxLength) {
            ToastUtils.show(this, getResString(MyApp.instance, R.string.text_count_limit))
            return
        }

        // The start time is read from storage under PunchSettingActivity's key, defaulting to
        // empty.
        val punchStartTime = this.getStoredString(PunchSettingActivity.punchStartTimeKey, "")

        // With a stored start time the description is saved first, then the event is posted
        if (punchStartTime.isNotEmpty()) {
            punchViewModel.setPunchInfo(
                identifier,
                punchStartTime,
                description = nameEdit.text.toString()
            ) {
                // The event is posted and the screen closed only inside the callback, after
                // setPunchInfo reports back.
                EventBus.getDefault().post(
                    PunchDescriptionEvent(
                        nameEdit.text.toString()
                    )
                )
                finish()
            }
        } else {
            // Without a start time nothing is saved here; the text is only handed on through the
            // event.
            EventBus.getDefault().post(PunchDescriptionEvent(nameEdit.text.toString()))
            finish()
        }
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            s?.let {
                // Recomputed on every edit: at exactly 2000 characters the label shows 0, and the
                // accent colour is used only once the length exceeds maxLength.
                textNum.text = "${maxLength - it.length}"
                if (it.length > maxLength) {
                    textNum.setTextColor(this@PunchDescriptionActivity.getResColor(R.color.colorAccent))
                } else {
                    textNum.setTextColor(this@PunchDescriptionActivity.getResColor(R.color.colorAssistText))
                }
            }
        }
    }

    /**
     * Every close, whether from the save callback, the dialog or a direct exit, plays this reverse
     * transition, mirroring the one set in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * The system back button takes the same path as the toolbar navigation icon.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    private fun confirmExit() {
        // A confirmation is asked only for non-empty text that differs from the original
        // description; cleared or unchanged text closes at once without saving.
        if (nameEdit.getTextString().isNotEmpty() && nameEdit.getTextString().toString() != desc) {
            AskDialog.newInstance().apply {
                this.title = this@PunchDescriptionActivity.getResString(R.string.exit_edit)
                // Confirming discards the edit and closes the screen without posting an event.
                this.sureClick(onClick = fun() {
                    finish()
                })
                this.cancelText = this@PunchDescriptionActivity.getResString(R.string.re_edit)
            }.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            finish()
        }
    }
}

/*
 * Lets the user choose whether a punch note is free-form or must include certain content types,
 * and reports every change. The activity reads a coterie identifier and a "desc" summary from its
 * intent. When desc contains the localized words for text, picture, recording or video, it
 * pre-checks the matching boxes and stores each choice as a "0"/"1" flag; for text it stores a
 * count instead. Each toggle, each text edit and a click on the first option call triggerSubmit.
 * With a saved setting, triggerSubmit sends the rule through PunchViewModel.setNoteRule and posts
 * a PunchContentEvent in its callback; without one, it posts the event directly. setupViews runs
 * before desc is applied, because it can reset the check backgrounds that onCreate then
 * overwrites.
 */
package com.renrorel.german.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchContentEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.getString as readString
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.showSoft as showSoftInput
import kotlinx.android.synthetic.main.acitivity_punch_note_choice.*
import org.greenrobot.eventbus.EventBus

class PunchNoteChoiceActivity : AppBaseActivity() {

    /**
     * Falls back to an empty string when the intent or the extra is missing.
     */
    private val identifier by lazy {
        intent?.getStringExtra(KeyConstants.identifierKey()) ?: ""
    }

    /**
     * "0" means the first option with no requirements; "1" means the must option with its
     * checklist shown. triggerSubmit may rewrite it.
     */
    private var choiceMode = "0"
    private var textMustChecked = false
    private var picChecked = false
    private var audioChecked = false
    private var videoChecked = false
    /**
     * One drawable instance serves as the background of every checked box, so the tint applied in
     * setupViews colors all of them at once.
     */
    private val checkDrawable = MyApp.instance
        .getMipmapDrawable(R.drawable.default_create_info_selected_button)
    /**
     * Either "0" for no text requirement or the text typed into textCount; together with the three
     * flags it forms the rule sent to setNoteRule and PunchContentEvent.
     */
    private var textContent = "0"
    private var picFlag = "0"
    private var audioFlag = "0"
    private var videoFlag = "0"
    /**
     * Read in onCreate; while it is empty, triggerSubmit skips setNoteRule and only posts the
     * event.
     */
    private var savedSetting = ""

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitivity_punch_note_choice)
        setupViews()
        // Colors the count field with the coterie theme color when the cached coterie has one.
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color()?.apply {
            textCount.setTextColor(this)
        }
        savedSetting = readString(PunchSettingActivity.settingKey(), "")
        intent?.let {
            val desc = it.getStringExtra("desc")
            // The select_choice text stands for no requirement, so only other desc values restore
            // the must mode.
            if (desc != null && desc != getResString(R.string.select_choice)) {
                desc.logErrorDefaultTag()
                secondSelect.visibility = View.VISIBLE
                firstSelect.visibility = View.INVISIBLE
                must.visibility = View.VISIBLE
                choiceMode = "1"

                if(desc.contains(MyApp.instance.getResString(R.string.text))){
                    // collect the digit characters of desc
                    val sb = StringBuilder()
                    // split("") yields each character as a one-character string, plus empty
                    // strings at both ends. The range test compares strings, so single digits pass
                    // and the empty strings fail. Digits from anywhere in desc are joined, so a
                    // desc containing "20" gives textContent "20".
                    desc.split("").forEach {
                        if(it in "0".."9"){
                            sb.append(it)
                        }
                    }
                    // Restoring state here does not call triggerSubmit, so nothing is sent until
                    // the user changes something.
                    textMustChecked = true
                    textContent = sb.toString()
                    textCount.isEnabled = true
                    textCount.setText(textContent)
                    textCount.setSelection(textCount.length())
                    must_text_check.setBackgroundDrawable(checkDrawable)
                }
                if(desc.contains(MyApp.instance.getResString(R.string.pic))){
                    picFlag = "1"
                    picChecked = true
                    must_pic_check.setBackgroundDrawable(checkDrawable)
                }
                if(desc.contains(MyApp.instance.getResString(R.string.record))){
                    audioFlag = "1"
                    audioChecked = true
                    must_audio_check.setBackgroundDrawable(checkDrawable)
                }
                if(desc.contains(MyApp.instance.getResString(R.string.video))){
                    videoFlag = "1"
                    videoChecked = true
                    must_video_check.setBackgroundDrawable(checkDrawable)
                }
                "$textContent;$picFlag;$audioFlag;$videoFlag".logErrorDefaultTag()
            }
        }
        // Sets the two option labels from string resources.
        clearFloatAudio()
        // Hides the checklist and submits at once but leaves the content flags unchanged. Because
        // must is now GONE, triggerSubmit keeps the mode at "0".
        first.setOnClickListener {
            secondSelect.visibility = View.INVISIBLE
            firstSelect.visibility = View.VISIBLE
            must.visibility = View.GONE
            choiceMode = "0"
            triggerSubmit()
        }
        // Only reveals the checklist; nothing is sent until a box is toggled or the text is
        // edited.
        second.setOnClickListener {
            secondSelect.visibility = View.VISIBLE
            firstSelect.visibility = View.INVISIBLE
            must.visibility = View.VISIBLE
            choiceMode = "1"
        }
        // Unchecking disables the count field and resets textContent to "0". Checking takes the
        // field's current text, so an empty field later becomes "0" in triggerSubmit.
        must_text.setOnClickListener {
            if (textMustChecked) {
                textCount.isEnabled = false
                must_text_check.setBackgroundResource(
                    R.drawable.default_create_info_select_button
                )
                textContent = "0"
            } else {
                textCount.isEnabled = true
                textCount.requestFocus()
                textCount.setSelection(textCount.length())
                must_text_check.setBackgroundDrawable(checkDrawable)
                textContent = textCount.text.toString()
                showSoftInput()
            }
            textMustChecked = !textMustChecked
            triggerSubmit()
        }
        // The watcher is added after onCreate's setText, so restoring the count does not submit.
        textCount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke submits, so with a saved setting every edit causes its own
                // setNoteRule call.
                textContent = s.toString()
                triggerSubmit()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                Unit
        })
        // Pictures, recordings and video follow the same toggle pattern: flip the background, the
        // flag and the checked state, then submit.
        must_pic.setOnClickListener {
            if (picChecked) {
                must_pic_check.setBackgroundResource(
                    R.drawable.default_create_info_select_button
                )
                picFlag = "0"
            } else {
                must_pic_check.setBackgroundDrawable(checkDrawable)
                picFlag = "1"
            }
            picChecked = !picChecked
            triggerSubmit()
        }
        must_audio.setOnClickListener {
            if (audioChecked) {
                must_audio_check.setBackgroundResource(
                    R.drawable.default_create_info_select_button
                )
                audioFlag = "0"
            } else {
                must_audio_check.setBackgroundDrawable(checkDrawable)
                audioFlag = "1"
            }
            audioChecked = !audioChecked
            triggerSubmit()
        }
        must_video.setOnClickListener {
            if (videoChecked) {
                must_video_check.setBackgroundResource(
                    R.drawable.default_create_info_select_button
                )
                videoFlag = "0"
            } else {
                must_video_check.setBackgroundDrawable(checkDrawable)
                videoFlag = "1"
            }
            videoChecked = !videoChecked
            triggerSubmit()
        }
    }

    companion object {
        /**
         * Returns the companion itself, so launcher.start(...) and start(...) make the same call.
         */
        val launcher: Companion get() = this
        /**
         * Passing the select_choice text as desc opens the screen in free mode.
         */
        fun start(activity: Activity, identifier: String, desc: String) {
            val intent = Intent(activity, PunchNoteChoiceActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey(), identifier)
            intent.putExtra("desc", desc)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Example: text unchecked and picture checked give "0;1;0;0"; with must visible the mode
     * becomes "1" before sending. If all four are "0", the mode is forced to "0" even while the
     * checklist is shown.
     */
    private fun triggerSubmit() {
        if(savedSetting.isNotEmpty()) {
            // An emptied count field counts as no text requirement.
            if(textContent.isEmpty()){
                textContent = "0"
            }
            if(audioFlag=="0" && textContent=="0" && picFlag == "0" && videoFlag == "0"){
                choiceMode = "0"
            } else if (must.visibility == View.VISIBLE) {
                choiceMode = "1"
            }
            // The event is posted only from this callback, so listeners hear of the change only
            // after setNoteRule calls back.
            punchViewModel.setNoteRule(identifier,savedSetting,textContent,picFlag,audioFlag,videoFlag, choiceMode) {
                EventBus.getDefault().post(PunchContentEvent(choiceMode, textContent, picFlag, audioFlag, videoFlag))
            }
        }else{
            EventBus.getDefault().post(PunchContentEvent(choiceMode, textContent, picFlag, audioFlag, videoFlag))
        }
    }

    private fun clearFloatAudio() {
        firstText.text = getResString(R.string.select_choice)
        secondText.text = getResString(R.string.select_must)
    }

    private fun setupViews() {
        val rightIcon = getSvgDrawable(R.drawable.svg_right_icon)
        getSvgDrawable(R.drawable.svg_right_small)
        midTitle.text = getResString(R.string.punch_note_must)
        toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // All tinting and default-state resets happen only when the cached coterie has a theme
        // color; otherwise the boxes keep their layout backgrounds.
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color
            ?.apply {
                // Tinting the shared instance tints every box that later shows it as checked.
                checkDrawable?.setColorFilter(
                    color(),
                    PorterDuff.Mode.SRC_IN
                )
                rightIcon.setColorFilter(
                    color(),
                    PorterDuff.Mode.SRC_IN
                )
                // Both indicators share one icon instance; only one of them is visible at a time.
                firstSelect.setImageDrawable(rightIcon)
                secondSelect.setImageDrawable(rightIcon)
                must_text_check.setBackgroundResource(R.drawable.default_create_info_select_button)
                must_pic_check.setBackgroundResource(R.drawable.default_create_info_select_button)
                must_audio_check.setBackgroundResource(
                    R.drawable.default_create_info_select_button
                )
                must_video_check.setBackgroundResource(
                    R.drawable.default_create_info_select_button
                )
                secondSelect.visibility = View.INVISIBLE
                firstSelect.visibility = View.VISIBLE
            }
    }

    /**
     * Goes through finish so the back button uses the same exit animation.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun finish() {
        super.finish()
        // Mirrors the entry animation set in start.
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}

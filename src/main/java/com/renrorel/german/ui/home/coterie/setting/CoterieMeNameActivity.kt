/*
 * Screen for editing the user's nickname in one coterie, which is chosen by the identifier extra.
 * It pre-fills the field from the nickname extra or the cached coterie, and a text watcher keeps
 * the input at 32 characters. The toolbar menu either sends the name to the server, then updates
 * the cache, saves it and posts an event, or, for the "from_chat_info" type, posts the name as an
 * event with no request. Back and the toolbar arrow both go through confirmExit, and every exit
 * goes through the overridden finish.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.UpdateSpaceMeRequest
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.safeText as getInputText
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.safeEndSelection as moveCursorToEnd
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.DialogUtils
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import com.calnonex.koala.koalahttp.KoalaRequest
import com.calnonex.koala.koalahttp.KoalaTaskListener
import kotlinx.android.synthetic.main.activity_coterie_name.*
import org.greenrobot.eventbus.EventBus

class CoterieMeNameActivity : AppBaseActivity() {

    /**
     * Holds the text as it was before each edit; beforeTextChanged writes it and afterTextChanged
     * reads it to undo an overlong edit.
     */
    private var currentName: String = ""

    /**
     * Each extra is read from the intent on first access. A missing identifier or type becomes an
     * empty string, and an empty type selects the server path in submitName.
     */
    private val identifierLazy: Lazy<String> = lazy { intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: "" }
    private val typeLazy: Lazy<String> = lazy { intent?.getStringExtra("type") ?: "" }
    /**
     * Stays null when no nickname was passed, so the field falls back to the cached coterie
     * nickname.
     */
    private val imNickLazy: Lazy<String?> = lazy { intent?.getStringExtra("imNickName") }

    private val identifier: String get() = identifierLazy.value
    private val type: String get() = typeLazy.value
    private val imNick: String? get() = imNickLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_name)

        midTitle.text = string(this, R.string.nickname)
        clearFloatAudio()

        // Emptying the field goes through the watcher, but a length of 0 never triggers the limit.
        clear.setOnClickListener {
            if (nameEdit.getInputText().isNotEmpty()) {
                nameEdit.setText("")
            }
        }
    }

    /**
     * The hardware back key gets the same confirmation as the toolbar arrow.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    companion object ActivityStarter {
        val starter: ActivityStarter get() = this
        /**
         * Writes the three extras under the same keys the lazy properties read.
         */
        fun start(activity: Activity, identifier: String, type: String = "", imNickName: String? = null) {
            val intent = Intent(activity, CoterieMeNameActivity::class.java)
            intent.putExtra(KeyConstants.keys.identifierKey(), identifier)
            intent.putExtra("type", type)
            intent.putExtra("imNickName", imNickName)
            activity.startActivity(intent)
            // Slide-in pair; finish plays the matching slide-out pair.
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    // Limits the name to 32 characters, restoring the previous text when it was not blank or overlong
    private val nameWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Over 32 characters, the edit is rolled back to currentName, captured in
            // beforeTextChanged. If the text before the change was blank or itself over 32
            // characters, nothing is restored and
            // the first 32 characters of the new text are kept instead. Calling setText here
            // re-enters this watcher; the new text is at most 32 characters long, so the recursion
            // stops after one pass.
            if ((s?.length ?: 0) > 32) {
                if (currentName.isBlank() || currentName.length > 32) {
                    nameEdit.setText(s?.subSequence(0, 32))
                    nameEdit.moveCursorToEnd()
                } else {
                    nameEdit.setText(currentName)
                    nameEdit.moveCursorToEnd()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // This also runs for the watcher's own setText calls, so currentName tracks every
            // change.
            currentName = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    private fun clearFloatAudio() {
        // Sets up the toolbar, pre-fills the field, attaches the watcher and handles the finish
        // menu item.
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { confirmExit() }

        toolbar.inflateMenu(R.menu.toolbar_finish)

        // The passed nickname takes priority. For example, with no extra and a cached nickname
        // "Ann", the field shows "Ann" with the cursor at 3; with neither, the field stays empty.
        val name = imNick ?: SingleCoterieCache.instance.getCoterie(identifier)?.me?.nickname

        name?.let {
            nameEdit.setText(it)
            nameEdit.setSelection(it.length)
        }

        // The watcher is attached after the pre-fill, so the initial text is not checked against
        // the 32-character limit.
        nameEdit.addTextChangedListener(nameWatcher)
        toolbar.setOnMenuItemClickListener {
            // The input is trimmed, so whitespace alone counts as empty and shows the toast. A
            // trimmed name equal to the cached nickname closes the screen without a request; if no
            // coterie is cached, the comparison is with null and the name is always submitted.
            val inputName = nameEdit.getInputText().trim()
            if (inputName.isNotEmpty()) {
                //无改变返回
                if (inputName.toString() != SingleCoterieCache.instance.getCoterie(identifier)?.me?.nickname) {
                    submitName()
                } else {
                    finish()
                }
            } else {
                ToastUtils.show(this, string(this, R.string.input_empty))
            }

            // Returning true marks the menu click as handled.
            return@setOnMenuItemClickListener true
        }
    }

    private fun submitName() {
        val inputName = nameEdit.getInputText().trim()
        // Every type other than "from_chat_info" sends the request to the server.
        if (type != "from_chat_info") {
            //后端接口
            val updateCreed = UpdateSpaceMeRequest(identifier)
            updateCreed.AddParam("nickname", inputName.toString())

            KoalaRequest.RequestBuilder()
                    .setRequest(updateCreed)
                    .setId("update_me")
                    .setListener(object : KoalaTaskListener<UserInfo, UpdateSpaceMeRequest>() {
                        override fun onResponse(userInfo: UserInfo?, request: UpdateSpaceMeRequest?, id: Int, info: String?) {
                            loading(false)
                            // Only a non-null response counts as success: the cached nickname is
                            // replaced with the one the server returned, then saved.
                            userInfo?.let {
                                ToastUtils.show(this@CoterieMeNameActivity, string(this@CoterieMeNameActivity, R.string.space_info_succeed))
                                //下次进入 与缓存保持一致
                                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                                coterie?.let {
                                    it.me?.nickname = userInfo.nickname
                                    FeedCoterieCacheWriter.saveCoterieDetail(identifier, coterie)
                                }

                                val me = SingleCoterieCache.instance.getCoterie(identifier)?.me
                                // The cache is read again after the update, so the event carries
                                // the cached member when the coterie is cached and the server
                                // response otherwise.
                                EventBus.getDefault().post(UserInfoHolder(me ?: userInfo))
                                this@CoterieMeNameActivity.finish()
                            }

                            // When the response is null the screen stays open, and a dialog
                            // appears only if an info message came back.
                            userInfo ?: run {
                                if (info != null) {
                                    DialogUtils.showDialog(MyApp.instance, info, null, identifier)
                                }
                            }
                        }
                    }).build().executePost()
        } else {
            // No request is made here; the trimmed name reaches the listener only through this
            // event.
            EventBus.getDefault().post(LabelTextEvent(inputName.toString()))
            finish()
        }
    }

    private fun confirmExit() {
        //无改变返回
        if (nameEdit.getInputText().isNotEmpty() &&
                nameEdit.getInputText().toString() != SingleCoterieCache.instance.getCoterie(identifier)?.me?.nickname) {
            val promptDialog = AskDialog.AskDialogFactory.create()
            promptDialog.title = this.string(R.string.exit_edit)
            promptDialog.sureClick(string(this, R.string.exit)) {
                // The cancel button only closes the dialog, so the user can keep editing.
                finish()
            }
            promptDialog.cancelText = this.string(R.string.re_edit)
            promptDialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        } else {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Because every exit path calls finish, all of them play the slide-back animation.
        this.overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}

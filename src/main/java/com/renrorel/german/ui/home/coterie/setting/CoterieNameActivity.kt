/*
 * Edits either a coterie space name or a group chat name, picked by the "value" extra that launch
 * sets. onCreate fills the field from the "name" extra for group chats, or from SingleCoterieCache
 * otherwise, then wires the toolbar and a watcher that caps input length. Submitting a group chat
 * name posts a ValueEvent and closes. A changed space name goes through
 * CoterieViewModel.updateSpaceName, whose callback stores the returned space in the cache and
 * FeedCoterieCacheWriter and posts IdentifierLabel. Leaving with edited text asks for confirmation
 * through an AskDialog.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.safeEndSelection as moveCursorToEnd
import com.renrorel.german.extension.safeText as textOf
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.android.synthetic.main.activity_coterie_name.*
import org.greenrobot.eventbus.EventBus

class CoterieNameActivity : AppBaseActivity() {

    companion object {
        /**
         * Returns the companion itself, so launcher.launch(...) and launch(...) are the same call.
         */
        val launcher: Companion get() = this
        /**
         * Any type other than "group_chat" takes the space-name path; name is only read for group
         * chats.
         */
        fun launch(
            activity: Activity,
            identifier: String,
            type: String = "coterie_name",
            name: String = ""
        ) {
            val intent =
                Intent(activity, CoterieNameActivity::class.java).apply {
                    putExtra(KeyConstants.keys.identifierKey(), identifier)
                    putExtra("value", type)
                    putExtra("name", name)
                }
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    private val coterieOperationViewModel: CoterieOperationViewModel by lazy {
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)

    }

    /**
     * A missing identifier or name extra becomes an empty string, while a missing type stays null
     * and so counts as the space-name path.
     */
    private val identifier by lazy { intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: "" }
    private val type by lazy { intent?.getStringExtra("value") }
    private val default by lazy { intent?.getStringExtra("name") ?: "" }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coterie_name)
        if (type == "group_chat") {
            midTitle.text = string(this, R.string.group_chat_name_edit)
            nameEdit.setText(default)
            // Puts the cursor after the seeded text.
            nameEdit.setSelection(default.length)
        } else {
            // If the coterie is not cached or has no space name, the field starts empty.
            SingleCoterieCache.instance.getCoterie(identifier)?.space?.name?.let {

                nameEdit.setText(it)
                nameEdit.setSelection(it.length)
            }
            midTitle.text = string(this, R.string.space_name)
        }
        setupToolbar()
        // Clears the field only when it has text, so a tap on an empty field triggers no
        // text-change callbacks.
        clear.setOnClickListener {
            if (nameEdit.textOf().length > 0) {
                nameEdit.setText("")
            }
        }

    }


    private fun setupToolbar() {
        toolbar.navigationIcon = this.getSvgDrawable(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { confirmExitInternal() }

        toolbar.inflateMenu(R.menu.toolbar_finish)
        toolbar.setOnMenuItemClickListener { submitNameInternal();true }

        // The watcher is attached after onCreate has seeded the field, so a longer preloaded name
        // is not trimmed until the next edit.
        nameEdit.addTextChangedListener(nameWatcher)
    }


    private var inputName = ""


    private val nameWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                // Group chat names are capped at 12 characters, space names at 16
                var limit=16
                if (type == "group_chat") {
                  limit=12
                }
                // Pasting 20 characters into a space name keeps the first 16. That setText
                // re-enters afterTextChanged with 16 characters, which is within the limit, so the
                // recursion stops there.
                if (it.length > limit) {
                    nameEdit.setText(it.subSequence(0, limit))

                    // setText moves the cursor to the start, so it is put back at the end.
                    nameEdit.moveCursorToEnd()

                }
            }
        }


        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            inputName = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }


    private fun submitNameInternal() {
        // Trimming makes a whitespace-only entry count as empty, which shows the input_empty
        // toast.
        val value = nameEdit.textOf().trim().toString()

        if (value.isNotEmpty()) {
            if(type == "group_chat"){
                EventBus.getDefault().post(ValueEvent(value))
                finish()
                return;
            }

            val name = SingleCoterieCache.instance.getCoterie(identifier)?.space?.name
            // An unchanged name closes without a network call. If the coterie is not cached, name
            // is null and the update is always sent.
            if (value != name) {
                coterieOperationViewModel.updateSpaceName(identifier, value) {
                    loading(false)
                    this.showToast(this.string(R.string.space_info_succeed))
                    // Only a coterie still in the cache gets the returned space, which is written
                    // to memory and then saved by FeedCoterieCacheWriter.
                    SingleCoterieCache.instance.getCoterie(identifier)?.let { detail ->
                        detail.space = it
                        FeedCoterieCacheWriter.saveCoterieDetail(
                            identifier,
                            detail
                        )
                    }
                    EventBus.getDefault().post(IdentifierLabel(identifier))
                    finish()
                }
            } else {
                finish()
            }

        } else {
            this.showToast(this.string(R.string.input_empty))
        }
    }


    private fun confirmExitInternal() {
        // An empty field exits directly. Otherwise the untrimmed text is compared with the cached
        // space name, for both types.
        if (nameEdit.textOf().isNotEmpty()) {
            val value = nameEdit.textOf().toString()
            val name = SingleCoterieCache.instance.getCoterie(identifier)?.space?.name
            if (value != name) {
                AskDialog.create().apply {
                    title = string(this@CoterieNameActivity, R.string.exit_edit)
                    sureClick(string(this@CoterieNameActivity, R.string.exit)) {
                        finish()
                    }
                    cancelText = string(this@CoterieNameActivity, R.string.re_edit)
                }.show(
                        supportFragmentManager,
                        com.renrorel.german.widget.dialog.AskDialog::class.java.simpleName
                    )
                return
            }
        }
        finish()
    }



    /**
     * Every exit path (submit, dialog, back, toolbar) goes through here, so each one plays the
     * reverse slide animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * Back presses get the same exit confirmation as the toolbar navigation icon.
     */
    override fun onBackPressed() {
        confirmExitInternal()
    }

}

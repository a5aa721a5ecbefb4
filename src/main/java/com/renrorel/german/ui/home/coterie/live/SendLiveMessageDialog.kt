/*
 * Shows a full-width, bottom-anchored input dialog for writing a comment on a live stream, and
 * lets the user switch between the soft keyboard and an emoji panel. The activity-scoped
 * ChatRoomViewModel carries unsent text from one dialog instance to the next: onActivityCreated
 * restores it into the field and onDestroy writes it back. Sending goes through goSend's click
 * listener, which clears the field, dismisses the dialog and then passes the normalized text to
 * sendCallback. Keyboard requests wait 200 ms and run in coroutines on this dialog's own
 * main-thread scope, whose job onDestroy cancels.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.calcVisibleRect
import com.renrorel.german.extension.color
import com.renrorel.german.extension.safeText as getSafeText
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.normalizeText
import com.renrorel.german.ui.common.AtEditText
import com.renrorel.german.utils.checkLoginAndBindPhone
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.WidgetEmoji
import com.renrorel.german.widget.dialog.BaseFragmentDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * 观看直播发表评论的输入composer
 */
class SendLiveMessageDialog : BaseFragmentDialog(), CoroutineScope {

    private lateinit var etComInput: AtEditText
    private lateinit var goSend: AppCompatImageView
    private lateinit var emoji: WidgetEmoji

    /**
     * Only showEmojiPanel sets this to true, and it goes back to false whenever the input gains
     * focus. goEmoji's click handler reads it to choose between bringing back the keyboard and
     * opening the panel.
     */
    private var emojiShown = false

    /**
     * Launched coroutines run on the main thread and stop when job is cancelled in onDestroy.
     * Because the getter reads job on each access, declaring job below it still works.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    private val job = Job()


    /**
     * The instance is scoped to the host activity, so it outlives this dialog and keeps the draft
     * text between openings.
     */
    private val chatRoomViewModel: ChatRoomViewModel by lazy {
        ViewModelProvider(requireActivity()).get(ChatRoomViewModel::class.java)
    }

    /**
     * Sets the base dialog's width, gravity and window animation at construction, before any view
     * exists.
     */
    init {
        width = MATCH_PARENT
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    private val textWatcher = object : TextWatcher {
        /**
         * 根据输入内容切换发送按钮状态，并限制最多300字
         */
        override fun afterTextChanged(editable: Editable?) {

            // When the field is empty, the send button is disabled and dimmed to 40% opacity.
            if (editable.isNullOrEmpty()) {
                goSend.alpha = 0.4F
                goSend.isEnabled = false
            } else {
                goSend.alpha = 1F
                goSend.isEnabled = true
                // A paste that brings the text to 320 characters is cut to its first 300 and the
                // cursor is moved to the end. The setText call fires this method again with length
                // 300, so the truncation does not loop.
                if (editable.length > 300) {
                    etComInput.setText(editable.toString().substring(0, 300))
                    etComInput.setSelection(300)
                }
            }
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Called with the normalized text only after the dialog has been dismissed.
     */
    var sendCallback: ((text: String) -> Unit)? = null

    /**
     * Must be set before the view is created. When true, the dialog opens with the emoji panel
     * showing and onResume does not focus the input or request the keyboard.
     */
    var emojiOnStart = false

    var draftText: String = ""

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Turns off the dimming behind the dialog.
        dialog?.window?.setDimAmount(0f)

        val view = inflater.inflate(R.layout.dialog_live_send_message, container, false)

        etComInput = view.findViewById(R.id.etComInput)
        emoji = view.findViewById(R.id.emoji)

        val goEmoji = view.findViewById<ImageView>(R.id.goEmoji)
        goSend = view.findViewById(R.id.goSend)

        // The emoji, icon and focus wiring is set up only while an activity is attached.
        activity?.let { act ->
            view.background = ColorDrawable(act.color(R.color.colorWindowGreyBg))

            val emojiDrawable = act.getSvgDrawable(R.drawable.svg_live_chat_emoji)
            val keyboardDrawable = act.getSvgDrawable(R.drawable.svg_keyboard)


            emoji.bindEditText(etComInput, childFragmentManager)

            goEmoji.setImageDrawable(emojiDrawable)

            // If the panel is showing, this refocuses the input, which triggers the focus listener
            // to hide the panel, and then asks for the keyboard after 200 ms. Otherwise it opens
            // the panel.
            goEmoji.setOnClickListener {
                if (emojiShown) {
                    if (etComInput.requestFocus()) {
                        launch {
                            delay(200)
                            val imm =
                                act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                            imm?.showSoftInput(etComInput, InputMethodManager.SHOW_FORCED)
                        }
                    }
                } else {
                    showEmojiPanel()
                }
            }

            etComInput.hint = act.string(R.string.what_to_say)
            etComInput.addTextChangedListener(textWatcher)
            // The icon shows what a tap on goEmoji will bring up: the emoji icon while typing, and
            // the keyboard icon once focus is lost.
            etComInput.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    logDebug(SendLiveMessageDialog::class.java.simpleName, "etComInput hasFocus=$hasFocus")
                    if (hasFocus) {
                        emojiShown = false
                        hideEmojiPanel()
                        goEmoji.setImageDrawable(emojiDrawable)
                    } else {
                        goEmoji.setImageDrawable(keyboardDrawable)
                    }
                }
        }
        goSend.isEnabled = false
        goSend.alpha = 0.4F
        // Order of checks: ignore rapid repeat clicks, stop if checkLoginAndBindPhone returns
        // true, then stop if the normalized text is empty.
        goSend.setOnClickListener {
            if (isRapidClick()) return@setOnClickListener
            if ((context as AppCompatActivity).checkLoginAndBindPhone()) return@setOnClickListener
            val sendContent = etComInput.getSafeText().toString().normalizeText()
            if (sendContent.isEmpty()) return@setOnClickListener
            // The field is cleared before dismiss, so onDestroy saves the emptied text instead of
            // the message that was just sent.
            etComInput.text?.clear()
            dismiss()
            sendCallback?.invoke(sendContent)
        }

        if (emojiOnStart) {
            showEmojiPanel()
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // On ACTION_DOWN at a raw screen point outside the decor view's visible rect, the keyboard
        // is hidden.
        dialog?.window?.decorView?.setOnTouchListener { v, event ->
            logDebug(SendLiveMessageDialog::class.java.simpleName, "setOnTouchListener")
            if (event.action == MotionEvent.ACTION_DOWN) {
                //触摸位置不在可视区域内时收起键盘
                val viewVisibleRect = v.calcVisibleRect()
                logDebug(
                    SendLiveMessageDialog::class.java.simpleName,
                    "viewVisibleRect=$viewVisibleRect" +
                            "+ event.rawX = ${event.rawX} + event.rawY = ${event.rawY}"
                )
                if (!viewVisibleRect.contains(
                        event.rawX.toInt(), event.rawY.toInt()
                    )
                ) {
                    hideKeyboard()
                }
            }
            // Returning false leaves the touch event unconsumed so normal handling continues.
            false
        }

        activity?.apply {
            // Restores the saved draft and places the cursor after its last character.
            chatRoomViewModel.commentText.value?.let {
                etComInput.setText(it)
                etComInput.setSelection(it.length)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logDebug(this::class.java.simpleName, "onResume")
        // Focus is requested here each time the dialog resumes, unless it was opened with the
        // emoji panel.
        if (!emojiOnStart) {
            if (etComInput.requestFocus()) {
                launch {
                    delay(200)
                    val imm =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(etComInput, InputMethodManager.SHOW_FORCED)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        logDebug(this::class.java.simpleName, "onPause")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // While this dialog is attached, the parent fragment's onPause is called directly; its
        // onResume is called again in onDetach.
        parentFragment?.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        parentFragment?.onResume()
    }

    override fun dismiss() {
        // The keyboard is hidden before the base dismiss runs.
        hideKeyboard()
        super.dismiss()
        logDebug(this::class.java.simpleName, "dismiss")
    }

    override fun onDestroy() {
        // Cancels any pending delayed keyboard requests, then saves the field's normalized text as
        // the draft.
        job.cancel()
        chatRoomViewModel.saveCommentText(
            etComInput.getSafeText().toString().normalizeText()
        )
        super.onDestroy()
    }

    private fun showEmojiPanel() {
        emojiShown = true
        emoji.showPanel()
    }

    private fun hideEmojiPanel() {
        emoji.hidePanel()
    }

    companion object{
        /**
         * Both factory methods return a new instance with default settings.
         */
        fun newInstance() = sendMessageDialog()

        fun sendMessageDialog(): SendLiveMessageDialog {
            return SendLiveMessageDialog()
        }
    }
}

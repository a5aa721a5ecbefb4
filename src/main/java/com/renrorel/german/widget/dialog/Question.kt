/*
 * A one-field input dialog. The caller fills in the texts, the hint, the flags and onConfirm,
 * either directly or through configure, before showing it. createContentView copies those values
 * into the layout. Unless allowEmpty is true, it dims the confirm button while the trimmed input
 * is blank and refuses blank input with a toast. Confirming passes the trimmed text to onConfirm
 * and dismisses the dialog. show schedules the soft keyboard to open on the field, and dismiss
 * posts a call that hides it again.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatEditText
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.fragment.app.FragmentManager

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.visible
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showSoft as showSoftInputFromView

/**
 * 简单的问题对话框
 */
class Question : BaseFragmentDialog() {
    var title: String? = null
    var question: String? = null
    var hint: String? = null
    var confirmText: String? = null
    var payPrompt: String? = null
    /**
     * Alone decides whether payPrompt is visible; payPrompt only supplies the text.
     */
    var showPayPrompt: Boolean = false

    /**
     * Read twice: when the view is created, to decide whether the dimming watcher is attached, and
     * again on every confirm click.
     */
    var allowEmpty: Boolean = false

    /**
     * Resolved from the application when the dialog is constructed; reassign it before show to
     * change the confirm text color.
     */
    var accentColor: Int = MyApp.instance.color(R.color.colorAccent)
    /**
     * Receives the input already trimmed, and is called only when the confirm button is clicked.
     */
    var onConfirm: ((String) -> Unit)? = null

    /**
     * Null until createContentView runs, which is why the delayed keyboard call in show uses a
     * safe call.
     */
    private var labelEdit: EmojiAppCompatEditText? = null
    /**
     * Must be set by createContentView before dismiss runs, because the hide posted by dismiss
     * reads it.
     */
    private lateinit var root: View

    companion object Factory {
        fun create(): Question = Question()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.widget_view_question_dialog, null)
        root = view

        // A null title keeps whatever text the layout already defines.
        title?.let { view.findViewById<AppCompatTextView>(ViewIds.title).text = it }
        view.findViewById<EmojiAppCompatTextView>(ViewIds.question).text = question
        // The question view is made visible only when a question is present.
        question?.let {
            view.findViewById<EmojiAppCompatTextView>(ViewIds.question).visible = true
            view.findViewById<EmojiAppCompatTextView>(ViewIds.question).text = it
        }
        labelEdit = view.findViewById(ViewIds.labelEdit)
        view.findViewById<EmojiAppCompatEditText>(ViewIds.labelEdit).hint = hint
        confirmText?.let { view.findViewById<AppCompatTextView>(ViewIds.sure).text = it }

        payPrompt?.let { view.findViewById<EmojiAppCompatTextView>(ViewIds.payPrompt).text = it }
        view.findViewById<EmojiAppCompatTextView>(ViewIds.payPrompt).visible = showPayPrompt

        view.findViewById<AppCompatTextView>(ViewIds.sure).setTextColor(accentColor)
        // The field starts empty, so the button starts dimmed.
        if (!allowEmpty) {
            view.findViewById<AppCompatTextView>(ViewIds.sure).alpha = 0.4f
            view.findViewById<EmojiAppCompatEditText>(ViewIds.labelEdit).addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.toString()?.let {
                        // For example, input of "  " trims to blank and keeps alpha at 0.4, while
                        // "a" raises it to 1.0.
                        if (it.trim().isBlank() && !allowEmpty) {
                            view.findViewById<AppCompatTextView>(ViewIds.sure).alpha = 0.4f
                        } else {
                            view.findViewById<AppCompatTextView>(ViewIds.sure).alpha = 1.0f
                        }
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                }

            })
        }

        view.findViewById<AppCompatTextView>(ViewIds.sure).setOnClickListener {
            // The alpha only changes how the button looks, not whether it responds, so blank input
            // is checked again here.
            if (!allowEmpty) {
                val content = view.findViewById<EmojiAppCompatEditText>(ViewIds.labelEdit).text.toString()
                if (content.trim().isEmpty()) {
                    ToastUtils.show(string(attachedContext, R.string.input_empty))
                    return@setOnClickListener
                }
            }
            onConfirm?.invoke(view.findViewById<EmojiAppCompatEditText>(ViewIds.labelEdit).text.toString().trim())
            dismiss()
        }

        return view
    }

    /**
     * Closes the keyboard for the given view's window, then asks the activity window to keep the
     * soft input hidden.
     */
    private fun hideKeyboard(view: View) {
        val inputManager: InputMethodManager? =
            this.attachedContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputManager?.hideSoftInputFromWindow(
            view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
        )

        this.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * A null confirmText keeps the current label; onClick always replaces onConfirm.
     */
    fun configure(confirmText: String?, onClick: (String) -> Unit) {
        confirmText?.let { this.confirmText = it }
        onConfirm = onClick
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Runs 100 ms later, giving the view time to be created after super.show; if labelEdit is
        // still null at that point, nothing happens.
        Handler(Looper.getMainLooper()).postDelayed({
            labelEdit?.showSoftInputFromView()
        }, 100)

        super.show(manager, tag)
    }

    override fun dismiss() {
        // Posted rather than called directly, so hiding runs on the main thread after this dismiss
        // call returns, using root's window token.
        Handler(Looper.getMainLooper()).post { hideKeyboard(root) }
        super.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

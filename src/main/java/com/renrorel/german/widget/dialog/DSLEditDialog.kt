/*
 * Shows a dialog with one text field for editing a label, prefilled from text, whose confirm
 * button stays dimmed and disabled until the trimmed input is non-blank and differs from that
 * starting text. Callers set the public fields and setSureAction before showing, because
 * createContentView reads them once when it builds the view. A text watcher enforces maxLength
 * with a toast and removes the character before the cursor. show opens the soft keyboard after 100
 * ms, dismiss closes it, and confirm hands the trimmed text to the callback.
 */
package com.renrorel.german.widget.dialog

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
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.safeText as getTextString
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showSoft as showSoftInputFromView

/**
 * 标签编辑器
 */
class DSLEditDialog : BaseFragmentDialog() {

    init {
        backgroundEnabled = true
    }

    var title: String? = null
    var text: String = ""
    /**
     * Used as the text color of both the cancel and the confirm buttons, and resolved from the
     * application instance when the dialog is constructed.
     */
    var textColor: Int = MyApp.instance.color(R.color.colorAccent)
    var maxLength: Int = 16
    var message: String? = null
    private var cancelText: String = MyApp.instance.string(R.string.cancel)
    private var sureText: String = MyApp.instance.string(R.string.sure)
    private var cancelCallback: (() -> Unit)? = null
    private var confirmCallback: ((String) -> Unit)? = null
    private lateinit var rootView: View
    private lateinit var edit: AppCompatEditText
    private var hint: String? = null

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_edit_dialog, container, false)
        rootView = view

        edit = view.findViewById(R.id.labelEdit)
        // The cursor is then moved to the end so typing appends to the prefilled label instead of
        // inserting at its start.
        edit.setText(text)
        hint?.let {
            edit.hint = it
        }
        edit.setSelection(text.length)
        val cancel: AppCompatTextView = view.findViewById(R.id.cancel)
        val confirm: AppCompatTextView = view.findViewById(R.id.sure)

        val titleTV: AppCompatTextView = view.findViewById(R.id.title)
        val desc: AppCompatTextView = view.findViewById(R.id.desc)

        titleTV.text = title
        message?.also {
            desc.setVisible(true)
            desc.text = it
        }
        cancel.text = cancelText
        cancel.setTextColor(textColor)
        confirm.text = sureText
        confirm.setTextColor(textColor)
        // Starts disabled because the field begins equal to text, which the watcher treats as
        // unchanged.
        confirm.isEnabled = false
        confirm.alpha = 0.4f

        edit.isFocusable = true
        edit.requestFocus()

        edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // The raw string is compared, not the trimmed one: with text "Haus", typing
                    // "Haus " enables confirm, yet the callback would receive "Haus".
                    if (!s.trim().isBlank() && s.toString() != text) {
                        confirm.isEnabled = true
                        confirm.alpha = 1f
                        // With maxLength 16 and the cursor at the end after a 17th character,
                        // selectionStart is 17, so delete(16, 17) removes just the character typed
                        // last.
                        if (s.length > maxLength) {
                            val context = attachedContext
                            val string = attachedContext.string(R.string.max_label_length)
                            ToastUtils.show(context, String.format(string, maxLength))
                            edit?.let { edit ->
                                s.delete(edit.selectionStart - 1, edit.selectionEnd)
                                // setText fires this watcher again with the shortened text, which
                                // no longer exceeds the limit, and the cursor is then put back at
                                // the end.
                                edit.setText(s)
                                edit.setSelection(edit.getTextString().length)
                            }
                        }
                    } else {
                        confirm.isEnabled = false
                        confirm.alpha = 0.4f
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        cancel.setOnClickListener {
            cancelCallback?.invoke()
            dismiss()
        }
        confirm.setOnClickListener {
            // The callback gets the trimmed text before the dialog closes.
            confirmCallback?.invoke(edit.getTextString().trim().toString())
            dismiss()
        }

        return view

    }

    /**
     * Call this before the view is created, because createContentView reads sureText only once; a
     * null text keeps the default confirm label.
     */
    fun setSureAction(text: String? = null, onClick: (String) -> Unit) {
        text?.let {
            sureText = it
        }
        confirmCallback = onClick
    }

    override fun dismiss() {
        // The hide is posted, so it runs on the main thread only after super.dismiss has returned.
        Handler(Looper.getMainLooper()).post {
            hideKeyboard(rootView)
        }
        super.dismiss()
    }

    companion object {
        fun create(): DSLEditDialog = DSLEditDialog()
    }

    private fun hideKeyboard(v: View) {
        val imm = attachedContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // Also sets the activity window's soft input mode to always hidden, so the keyboard does
        // not come back once focus returns to the activity.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // 软键盘显示
        Handler(Looper.getMainLooper()).postDelayed({
            // The delayed task can run before createContentView has assigned edit; in that case
            // the keyboard is simply not opened.
            if (::edit.isInitialized) {
                edit.showSoftInputFromView()
            }
        }, 100)
        super.show(manager, tag)
    }

}

/*
 * Reformats the EditText after every edit with formatMoney and moves the cursor to the end. It
 * then passes the formatted text to textChange, or an empty string when the input is blank.
 */
package com.renrorel.german.widget

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.german.api.request.formatMoney

class FormattingTextWatcher(
    private val editText: AppCompatEditText,
    private val textChange: ((String) -> Unit)
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (s.toString().isNotBlank()) {
            // The watcher is detached while setText runs, because setText would otherwise call
            // afterTextChanged again and recurse without end.
            editText.removeTextChangedListener(this)
            val formatMoney = s.toString().formatMoney()
            editText.setText(formatMoney)
            editText.setSelection(formatMoney.length)
            editText.addTextChangedListener(this)
            textChange(formatMoney)
        } else {
            textChange("")
        }
    }

}

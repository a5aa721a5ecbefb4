/*
 * TextWatcher that rewrites each non-blank edit of an EditText through formatMoney, writes the
 * result back with the cursor at the end, and reports it to textChange. Blank input is reported as
 * an empty string and left in the field unchanged.
 */
package com.renrorel.german.widget

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.german.api.request.formatMoney

class SingleCharTextWatcher(
    private val editText: AppCompatEditText,
    private val textChange: (String) -> Unit
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val string = s.toString()
        if (string.isNotBlank()) {
            // The watcher is detached during setText so the rewrite does not trigger it again.
            editText.removeTextChangedListener(this)
            // When formatMoney throws, the input falls back to everything before the last character,
            // or to empty for a single character.
            val lastString: CharSequence = try {
                string.formatMoney()
            } catch (e: Exception) {
                e.printStackTrace()
                if (string.length == 1) {
                    ""
                } else {
                    // For example, if "12a" fails to format, the field becomes "12".
                    string.subSequence(0, string.length - 1)
                }
            }
            editText.setText(lastString)
            // In this branch the cursor always ends up after the last character.
            editText.setSelection(lastString.length)
            editText.addTextChangedListener(this)
            textChange.invoke(lastString.toString())
        } else {
            textChange.invoke("")
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

}

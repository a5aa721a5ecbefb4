/*
 * Runnable that, when run, asks the EditText it was given for focus; with null it does nothing.
 */
package com.renrorel.german.ui.login

import android.widget.EditText

internal class FocusRunnable(editText: EditText ?) : Runnable {
    private var editText: EditText ?  = null

    init {
        this.editText = editText
    }

    override fun run() {
        this.editText?.requestFocus()
    }
}

/*
 * Edit text whose paste menu items go to a PasteListener when one is set, and to the normal paste
 * when none is.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that hands the "paste" of its text menu to a listener (the link and video screens
 * paste the link found on the clipboard instead of the raw clip).
 */
class PasteEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    companion object {
        /**
         * Declared inside the companion, so Java names it PasteEditText.Companion.PasteListener.
         */
        interface PasteListener {
            fun onPaste()
        }
    }

    private var pasteListener: PasteListener? = null

    fun setPasteListener(listener: PasteListener?) {
        pasteListener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Read once, so the check and the call below use the same listener.
        val listener = pasteListener
        // Returning true marks the item as handled, so nothing is pasted unless the listener
        // inserts it.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && listener != null) {
            listener.onPaste()
            return true
        }
        // Every other menu item, and paste with no listener set, keeps its usual handling.
        return super.onTextContextMenuItem(id)
    }
}

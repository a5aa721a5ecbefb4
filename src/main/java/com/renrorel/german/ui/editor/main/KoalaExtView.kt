/*
 * Nests the header listeners in two namespace objects, so screens refer to them as
 * KoalaExtView.Listeners and KoalaExtView.Callbacks. OnExtChangeListener folds TextWatcher's three
 * callbacks into one: an implementer writes only onExtChanged.
 */
package com.renrorel.german.ui.editor.main

import android.text.Editable
import android.text.TextWatcher

/**
 * The extra header fields of the punch editors (the theme title, the score) and the listeners the
 * screens give them.
 */
object KoalaExtView {

    object Listeners {
        /** A header field changed; as a TextWatcher it is given to KoalaRichEditorView.initTitle. */
        interface OnExtChangeListener : TextWatcher {
            fun onExtChanged()

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            /**
             * Runs once after each edit, when the field's text already holds the change, so the
             * screen reads the new value.
             */
            override fun afterTextChanged(s: Editable?) = onExtChanged()
        }
    }

    object Callbacks {
        /** The score of a punch note was changed (0 to 5 stars, halves allowed). */
        interface OnScoreChangeListener {
            fun onScoreChange(score: Double)
        }
    }
}

/*
 * Text view that switches on each click between three lines with an end ellipsis and its full
 * length; spread records which of the two is shown.
 */
package com.renrorel.german.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text (an answer to a join question) shown folded to a few lines; a tap spreads it out in full
 * and a second tap folds it again.
 */
class SpreadTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private var spread = false

    init {
        // Starts folded, before any click.
        fold()
        // Setting a click listener also makes the view clickable.
        setOnClickListener {
            spread = !spread
            if (spread) {
                maxLines = Int.MAX_VALUE
                // Clearing ellipsize lets the full text show without a trailing ellipsis.
                ellipsize = null
            } else {
                fold()
            }
        }
    }

    private fun fold() {
        maxLines = FOLDED_LINES
        ellipsize = TextUtils.TruncateAt.END
    }

    companion object {
        private const val FOLDED_LINES = 3
    }
}

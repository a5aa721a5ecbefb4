// Stand-in for androidx.emoji.widget.EmojiAppCompatEditText (androidx.emoji, not served): the app uses it as a plain
// AppCompatEditText, so it adds nothing to it.
package androidx.emoji.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Unlike androidx.emoji's, text gets no EmojiCompat emoji processing.
 */
open class EmojiAppCompatEditText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}

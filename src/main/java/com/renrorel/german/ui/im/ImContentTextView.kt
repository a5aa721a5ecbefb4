/*
 * Emoji-capable text view whose scrollTo and scrollBy are empty overrides that never call super,
 * so any request to scroll the text is ignored and its scroll offset is never changed through
 * them.
 */
package com.renrorel.german.ui.im

import android.content.Context
import android.util.AttributeSet
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.extension.dp2px

class ImContentTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EmojiAppCompatTextView(context, attrs, defStyleAttr) {

    private val oneDpPx = dp2px(context, 1.0f)

    override fun scrollTo(x: Int, y: Int) {
        // 消息内容不可滚动
    }

    override fun scrollBy(x: Int, y: Int) {
        // 消息内容不可滚动
    }
}

package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.werb.library.c_2

/**
 * Shows the previewNullTips text of a PreViewNull item.
 */
class PreviewNullHolder(containerView: View) : c_2<PreViewNull>(containerView) {
    override fun a(data: PreViewNull, payloads: List<Any>) {
        (a(R.id.not_preview) as EmojiAppCompatTextView).text = data.previewNullTips
    }
}

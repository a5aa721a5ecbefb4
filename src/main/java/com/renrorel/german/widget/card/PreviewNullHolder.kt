/*
 * Binds a PreViewNull item by showing its previewNullTips text in the not_preview emoji text view.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder

class PreviewNullHolder(containerView: View) : MoreViewHolder<PreViewNull>(containerView) {
    override fun bindData(data: PreViewNull, payloads: List<Any>) {
        (a(R.id.not_preview) as EmojiAppCompatTextView).text = data.previewNullTips
    }
}

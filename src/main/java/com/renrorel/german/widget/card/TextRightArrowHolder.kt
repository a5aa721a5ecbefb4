package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.showIf
import com.renrorel.german.ViewIds
import com.renrorel.german.model.SettingItemText
import com.werb.library.c

@com.werb.library.d.a(a = R.layout.layout_text_right_arrow)
class TextRightArrowHolder(containerView: View) : c<SettingItemText>(containerView) {

    override fun a(data: SettingItemText, payloads: List<Any>) {

        a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText)?.text = data.text
        a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText)?.textSize = data.size
        a().findViewById<EmojiAppCompatTextView>(ViewIds.titleText)?.setTextColor(data.color)
        a().findViewById<AppCompatImageView>(ViewIds.right)?.showIf(show = data.isEnable)

        // Disabled rows get a listener that does nothing and hide the arrow, so taps on them have
        // no effect.
        if (data.isEnable)
            b(a())
        else
            a().setOnClickListener(NoOpClickListener)
    }

    /**
     * A single shared instance, since it holds no state.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
}

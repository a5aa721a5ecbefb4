package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_me_app_version)
class AppVersionViewHolder(containerView: View) : c_2<String>(containerView) {

    /**
     * The version text is shown exactly as passed in, with no formatting.
     */
    override fun a(data: String, payloads: List<Any>) {
        a().apply {
            (a(ViewIds.Id.appVersion) as EmojiAppCompatTextView).text = data
        }
    }
}

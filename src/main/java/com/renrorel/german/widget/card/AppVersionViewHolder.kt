/*
 * Shows the bound version string in the layout named by the LayoutID annotation.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_me_app_version)
class AppVersionViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {

    /**
     * The string goes into the appVersion emoji text view unchanged, and an empty string leaves
     * the field blank.
     */
    override fun bindData(data: String, payloads: List<Any>) {
        containerView.apply {
            (a(R.id.appVersion) as EmojiAppCompatTextView).text = data
        }
    }
}

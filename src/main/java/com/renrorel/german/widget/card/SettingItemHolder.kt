/*
 * Binds a SettingItemNormal into a settings row. It sets the title, sets an enabled state that
 * also shows or hides the right arrow icon, and applies fixed padding. The item is stored as the
 * root view's tag, and the root view is then registered for clicks.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.model.SettingItemNormal
import com.werb.library.MoreViewHolder

class SettingItemHolder(containerView: View) : MoreViewHolder<SettingItemNormal>(containerView) {

    private val context = containerView.context

    override fun bindData(data: SettingItemNormal, payloads: List<Any>) {
        (a(R.id.titleText) as AppCompatTextView).text = data.title
        // An empty title leaves the text blank, so the no_active_introduce hint is shown in its
        // place.
        if (data.title.isEmpty()) {
            (a(R.id.titleText) as AppCompatTextView).hint = context.string(R.string.no_active_introduce)
        }
        // A disabled row is set not enabled and loses its right icon. Both branches set the icon's
        // visibility, so a recycled row never keeps the previous item's state.
        containerView.isEnabled = data.isEnable
        if (data.isEnable) {
            (a(R.id.right_icon) as AppCompatImageView).visibility = View.VISIBLE
        } else {
            (a(R.id.right_icon) as AppCompatImageView).visibility = View.GONE
        }
        (a(R.id.titleText) as AppCompatTextView).maxLines = Int.MAX_VALUE
        // The padding is 26, 10, 24 and 11 dp for left, top, right and bottom, converted by dp2px
        // and reapplied on each bind.
        containerView.setPadding(
            context.dp2px(26F),
            context.dp2px(10F),
            context.dp2px(24F),
            context.dp2px(11F)
        )
        containerView.tag = data
        addOnClickListener(containerView)
    }
}

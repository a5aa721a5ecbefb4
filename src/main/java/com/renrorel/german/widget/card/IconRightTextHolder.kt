/*
 * Binds a menu item to a row with either a circular icon or an avatar layout, a text label and an
 * optional count badge. The badge only appears for the join-request entry, and large numeric
 * counts are capped at "99+". The bound item is stored as the view's tag before the click listener
 * is attached.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.MenuItem2
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.icon_right_text_view_holder)
class IconRightTextHolder(containerView: View) : MoreViewHolder<MenuItem2>(containerView) {
    private val context: Context = containerView.context

    override fun bindData(data: MenuItem2, payloads: List<Any>) {
        // Exactly one of icon and avatarLayout is made visible on each bind, so a recycled row
        // always gets both visibilities set.
        if (data.icon != null) {
            GlideLoader.with(context).load(data.icon).transform(CircleTransformation()).into(containerView.findViewById<AppCompatImageView>(R.id.icon))

            containerView.findViewById<FrameLayout>(R.id.avatarLayout).setVisible(false)
            containerView.findViewById<AppCompatImageView>(R.id.icon).setVisible(true)
        } else {
            containerView.findViewById<FrameLayout>(R.id.avatarLayout).setVisible(true)
            containerView.findViewById<AppCompatImageView>(R.id.icon).setVisible(false)
        }

        containerView.findViewById<AppCompatTextView>(R.id.text).text = data.text
        // The badge shows only when the label equals the join-request string and the badge is not
        // the literal "0"; every other row hides it.
        if (data.text == string(context, R.string.join_space_request) && data.badge != "0") {
            containerView.findViewById<AppCompatTextView>(R.id.badge).setVisible(true)
            // numeric badges are compared by value, anything else as text
            if (data.badge.toIntOrNull()?.let { it > 99 } ?: (data.badge.compareTo("99") > 0)) {
                // Example: "150" parses past 99 and shows "99+", "42" shows as is, and non-numeric
                // text such as "abc" sorts after "99" and also shows "99+".
                containerView.findViewById<AppCompatTextView>(R.id.badge).text = "99+"
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.badge).text = data.badge
            }

        } else {
            containerView.findViewById<AppCompatTextView>(R.id.badge).setVisible(false)
        }
        containerView.tag = data
        addOnClickListener(containerView)
    }
}

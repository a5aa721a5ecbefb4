package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getString3
import com.renrorel.german.extension.setVisible
import com.renrorel.german.model.MenuItem2
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2
import com.werb.library.d.a_2

@a_2(R.layout.icon_right_text_view_holder)
class IconRightTextHolder(containerView: View) : c_2<MenuItem2>(containerView) {
    private val context: Context = containerView.context

    override fun a(data: MenuItem2, payloads: List<Any>) {
        // The icon and the avatar layout are mutually exclusive. Each branch sets both
        // visibilities, so a recycled view never shows both.
        if (data.icon != null) {
            GlideLoader.with(context).load(data.icon).transform(e()).into(a().findViewById<AppCompatImageView>(ViewIds.icon))

            a().findViewById<FrameLayout>(ViewIds.avatarLayout).setVisible(false)
            a().findViewById<AppCompatImageView>(ViewIds.icon).setVisible(true)
        } else {
            a().findViewById<FrameLayout>(ViewIds.avatarLayout).setVisible(true)
            a().findViewById<AppCompatImageView>(ViewIds.icon).setVisible(false)
        }

        a().findViewById<AppCompatTextView>(ViewIds.text).text = data.text
        // Only the join-request item shows a badge, and a badge of "0" hides it. The label is
        // matched by its localized string, so changing that resource changes which item gets a
        // badge.
        if (data.text == getString3(context, R.string.join_space_request) && data.badge != "0") {
            a().findViewById<AppCompatTextView>(ViewIds.badge).setVisible(true)
            // numeric badges are compared by value, anything else as text
            if (data.badge.toIntOrNull()?.let { it > 99 } ?: (data.badge.compareTo("99") > 0)) {
                // For example, "150" shows as "99+" and "42" as "42". Non-numeric text such as
                // "abc" sorts after "99" as a string, so it also shows "99+".
                a().findViewById<AppCompatTextView>(ViewIds.badge).text = "99+"
            } else {
                a().findViewById<AppCompatTextView>(ViewIds.badge).text = data.badge
            }

        } else {
            a().findViewById<AppCompatTextView>(ViewIds.badge).setVisible(false)
        }
        // The bound item is kept on the view's tag so code reading the view can get back to its
        // MenuItem2.
        a().tag = data
        b(a())
    }
}

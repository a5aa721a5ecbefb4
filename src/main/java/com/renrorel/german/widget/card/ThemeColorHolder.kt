/*
 * Sizes and colors one swatch in a row of data.size square theme-color swatches and shows a check
 * mark on the selected one.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.model.ColorType
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.widget.ShadeView
import com.werb.library.MoreViewHolder

class ThemeColorHolder(containerView: View) : MoreViewHolder<ThemeColor>(containerView) {
    private val context: Context = containerView.context

    override fun bindData(data: ThemeColor, payloads: List<Any>) {

        // SETTING swatches give up 56dp of screen width (two 8dp margins plus 40dp), and the rest
        // give up 48dp.
        val cardWidth = if (data.type == ColorType.SETTING) {
            containerView.context.screenWidth() - context.dp2px(8f) * 2 - context.dp2px(40f)
        } else {
            containerView.context.screenWidth() - context.dp2px(48f)
        }

        containerView.findViewById<ShadeView>(R.id.view).layoutParams.apply {
            // The swatches share the width with 10dp gaps between them. With cardWidth 960px, size
            // 5 and 30px gaps, each side is (960 - 120) / 5 = 168px.
            width = (cardWidth - (data.size - 1) * dp2px(context, 10f)) / data.size
            height = (cardWidth - (data.size - 1) * dp2px(context, 10f)) / data.size
        }
        containerView.findViewById<ShadeView>(R.id.view).setColor(data.covert())
        if (data.check)
            containerView.findViewById<AppCompatImageView>(R.id.check).visibility = View.VISIBLE
        else
            containerView.findViewById<AppCompatImageView>(R.id.check).visibility = View.GONE
        // The bound item is stored on the row's tag before the click listener is attached, so it
        // matches the current data after recycling.
        itemView.tag = data
        addOnClickListener(itemView)
    }
}

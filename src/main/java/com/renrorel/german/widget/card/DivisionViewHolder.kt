/*
 * Binds a Division spacer row. It sets the spacer view's height and background color from the
 * model. It then either shows a divider line with the model's color and height, or hides it.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.RelativeLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.model.Division
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_division)
class DivisionViewHolder(containerView: View) : MoreViewHolder<Division>(containerView) {


    override fun bindData(
        data: Division,
        payloads: List<Any>
    ) {
        // The cast needs the spacer's parent in layout_division to be a RelativeLayout. A null
        // height becomes 0, and a null color falls back to color_ECECEC.
        val layoutParams = containerView.findViewById<View>(R.id.division_item_division)
            .layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = data.height ?: 0
        containerView.findViewById<View>(R.id.division_item_division).setBackgroundColor(
            data.color ?: MyApp.instance
                .color(R.color.color_ECECEC)
        )
        if (data.line) {
            containerView.findViewById<View>(R.id.line)
                .setBackgroundColor(data.dividerColor)
            containerView.findViewById<View>(R.id.line).layoutParams.height =
                data.dividerHeight
            containerView.findViewById<View>(R.id.line).visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the line but keeps its space in the layout, so the row's height does
            // not change when the divider is off.
            containerView.findViewById<View>(R.id.line).visibility = View.INVISIBLE
        }
    }
}

package com.renrorel.german.widget.card

import android.view.View
import android.widget.RelativeLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getColor2
import com.renrorel.german.model.Division
import com.werb.library.c_2

class DivisionViewHolder(containerView: View) : c_2<Division>(containerView) {


    override fun a(
        data: Division,
        payloads: List<Any>
    ) {
        val layoutParams = a().findViewById<View>(ViewIds.division_item_division)
            .layoutParams as RelativeLayout.LayoutParams
        // A null height collapses the division view to zero rather than keeping its layout height.
        layoutParams.height = data.height ?: 0
        a().findViewById<View>(ViewIds.division_item_division).setBackgroundColor(
            data.color ?: MyApp.appContext()
                .getColor2(R.color.color_ECECEC)
        )
        // Divider color and height are written only when the line is shown; a hidden line keeps
        // whatever was set before.
        if (data.line) {
            a().findViewById<View>(ViewIds.line)
                .setBackgroundColor(data.dividerColor)
            a().findViewById<View>(ViewIds.line).layoutParams.height =
                data.dividerHeight
            a().findViewById<View>(ViewIds.line).visibility = View.VISIBLE
        } else {
            // INVISIBLE, not GONE, so the line still takes up its space in the layout.
            a().findViewById<View>(ViewIds.line).visibility = View.INVISIBLE
        }
    }
}

/*
 * Turns a Line into a divider by writing its height and margins into the view's LinearLayout
 * params, and colours it when a colour is given.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.model.Line
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_line)
class LineHolder(containerView: View) : MoreViewHolder<Line>(containerView) {
    override fun bindData(data: Line, payloads: List<Any>) {
        // The line's layout params are cast to LinearLayout.LayoutParams and changed in place.
        val layoutParam = containerView.findViewById<View>(R.id.line).layoutParams as LinearLayout.LayoutParams

        // Top and bottom margins share data.margin, while left and right each take their own
        // field.
        layoutParam.height = data.height
        layoutParam.topMargin = data.margin
        layoutParam.bottomMargin = data.margin
        layoutParam.leftMargin = data.leftMargin
        layoutParam.rightMargin = data.rightMargin

        // A colour of -1 skips the call and leaves whatever background the view already has.
        if (data.color != -1) {
            containerView.findViewById<View>(R.id.line).setBackgroundColor(data.color)
        }
    }
}

/*
 * Builds a label chip by inflating the checked or unchecked layout into itself, chosen once by
 * isSelect, and shows the label's name.
 */
package com.renrorel.german.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.renrorel.german.R
import com.renrorel.german.model.Label

class LabelTextView(context: Context, label: Label, isSelect: Boolean) : LinearLayout(context) {

    init {
        val mLayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot set to true, inflate returns this view, so the lookup below searches
        // the newly inflated children.
        val view = if (isSelect) {
            mLayoutInflater.inflate(R.layout.layout_label_text_view_check, this, true)
        } else {
            mLayoutInflater.inflate(R.layout.layout_label_text_view_uncheck, this, true)
        }
        val text = view.findViewById<TextView>(R.id.text)
        text.text = label.name
    }
}

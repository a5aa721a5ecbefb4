/*
 * Gives every grid position a span of one, so each item fills one column.
 */
package com.renrorel.german.ui.home.creation

import androidx.recyclerview.widget.GridLayoutManager

class SingleSpanLookup : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        return 1
    }
}

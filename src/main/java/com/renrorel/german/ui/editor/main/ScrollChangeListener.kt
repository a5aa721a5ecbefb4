/*
 * Shows or hides the editor's content container as the page scrolls, based on where the editor
 * sits in the window.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R.id as ViewIds
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.renrorel.german.R

internal class ScrollChangeListener(private val editView: KoalaEditTextView):ViewTreeObserver.OnScrollChangedListener{
    override fun onScrollChanged() {
        val location = IntArray(2)
        editView.getLocationInWindow(location)
        val editViewY = location[1]
        // Shown while the top is at most twice the threshold and the bottom is no more than one
        // threshold above the window top; e.g. threshold 100 means tops up to 200 and bottoms from
        // -100.
        val needShowMenu = editViewY <= editView.threshold * 2 && editViewY + editView.height >= -editView.threshold

        if (needShowMenu && editView.findViewById<RelativeLayout>(ViewIds.edit_content_container).visibility != View.VISIBLE) {
            editView.findViewById<RelativeLayout>(ViewIds.edit_content_container).visibility = View.VISIBLE
        } else if (!needShowMenu && editView.findViewById<RelativeLayout>(ViewIds.edit_content_container).visibility != View.GONE && !editView.isDragging) {
            editView.findViewById<RelativeLayout>(ViewIds.edit_content_container).visibility = View.GONE
        }
    }
}

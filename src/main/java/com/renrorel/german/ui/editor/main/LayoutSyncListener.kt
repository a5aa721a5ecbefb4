/*
 * Runs after each global layout pass to copy measured heights onto other views. The edit content
 * container's height goes to the space view, the content's height goes to the quote line, and the
 * drag icon's top margin is picked by the edit text's line count.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R as ViewIds
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R

/**
 * 同步真实内容与 space、引用线的高度，并按行数调整拖动按钮的上边距
 */
internal class LayoutSyncListener(private val view: KoalaEditTextView): ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Height is bottom minus top, e.g. top 40 and bottom 160 give 120.
        val editHeight = view.findViewById<RelativeLayout>(ViewIds.id.edit_content_container).bottom - view.findViewById<RelativeLayout>(ViewIds.id.edit_content_container).top
        // A zero height means the container has not been laid out yet, so the space keeps its
        // current height instead of collapsing to 0.
        if (editHeight != 0) {
            view.findViewById<View>(ViewIds.id.edit_space).let {
                val params = it.layoutParams
                // Layout params are reassigned only on a real change, because reassigning requests
                // another layout and would otherwise fire this listener again without end. In the
                // example, a space at 100 becomes 120, and the next pass finds 120 and stops.
                if (params.height != editHeight) {
                    params.apply {
                        height = editHeight
                    }
                    view.findViewById<View>(ViewIds.id.edit_space).layoutParams = params
                }
            }
        }

        val contentHeight = view.findViewById<RelativeLayout>(ViewIds.id.edit_content).bottom - view.findViewById<RelativeLayout>(ViewIds.id.edit_content).top
        // Same zero-height guard and change check as above, here sizing the quote line to the
        // content.
        if (contentHeight != 0) {
            view.findViewById<FrameLayout>(ViewIds.id.quote_line).let {
                val params = it.layoutParams
                if (params.height != contentHeight) {
                    params.apply {
                        height = contentHeight
                    }
                    view.findViewById<FrameLayout>(ViewIds.id.quote_line).layoutParams = params
                }
            }
        }

        view.findViewById<AppCompatImageView>(ViewIds.id.edit_icon_drag).let {
            // The icon's parent must supply margin layout params, or this cast throws.
            var params = it.layoutParams as ViewGroup.MarginLayoutParams
            val lineCount = view.findViewById<KoalaEditText>(ViewIds.id.edit_text).lineCount
            // Zero lines, as with text not yet laid out, counts as a single line.
            if (lineCount <= 1) {
                if (params.topMargin != view.dragButtonlineTopMargin) {
                    params.apply {
                        topMargin = view.dragButtonlineTopMargin
                    }
                    view.findViewById<AppCompatImageView>(ViewIds.id.edit_icon_drag).layoutParams = params
                }
            } else {
                if (params.topMargin != view.dragButtonlinesTopMargin) {
                    params.apply {
                        topMargin = view.dragButtonlinesTopMargin
                    }
                    view.findViewById<AppCompatImageView>(ViewIds.id.edit_icon_drag).layoutParams = params
                }
            }
        }
    }
}

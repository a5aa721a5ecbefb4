// Stand-in for com.werb.library.action.MoreClickListener (werb MoreType, not served): receives the clicks that a
// MoreViewHolder hooks up with addOnClickListener / addOnLongClickListener, with the row's adapter position.
package com.werb.library.action

import android.view.MotionEvent
import android.view.View

abstract class MoreClickListener {
    open fun onItemClick(view: View, position: Int) {
    }

    /** Returns whether the long click was consumed. */
    open fun onItemLongClick(view: View, position: Int): Boolean = false

    /** Returns whether the touch was consumed. */
    open fun onItemTouch(view: View, event: MotionEvent, position: Int): Boolean = false
}

/*
 * A PopupWindow that only stores a recall flag, false at first; the two methods switch it, and
 * whatever builds the content reads it as recallShown.
 */
package com.renrorel.german.widget

import android.content.Context
import android.view.View
import android.widget.PopupWindow

/**
 * The pop-up of a chat message row. The message holders only say whether its recall entry applies:
 * shown once the message was sent, hidden when sending failed.
 */
class ImPopupWindow(context: Context) : PopupWindow(context) {

    /**
     * Only the anchor's context is kept; the anchor itself is not stored.
     */
    constructor(anchor: View) : this(anchor.context)

    var recallShown = false
        private set

    fun showReCallButton() {
        recallShown = true
    }

    fun hideReCallButton() {
        recallShown = false
    }
}

/*
 * Focuses the reply dialog's input when run, after a delay.
 */
package com.renrorel.german.ui.notify

import com.renrorel.german.widget.ReplyJoinDialog

class DialogShowRunnable(private val builder: ReplyJoinDialog.Builder) : Runnable {
    override fun run() {
        builder.focusInput()
    }
}

/*
 * A Runnable that, when run, calls the showSoft extension, imported here as showSoftInput, on the
 * given chat activity and does nothing else.
 */
package com.renrorel.german.ui.im

import android.content.Intent
import com.renrorel.german.ui.common.MentionSpan
import com.renrorel.german.utils.showSoft as showSoftInput
import java.io.Serializable

class ActivityRefreshRunnable(
    private val mentionSpans: Array<MentionSpan>,
    private val extras: Map<*, *>,
    private val payload: Serializable?,
    private val activity: ImChatActivity,
    private val intent: Intent
) : Runnable {
    override fun run() {
        activity.showSoftInput()
    }
}

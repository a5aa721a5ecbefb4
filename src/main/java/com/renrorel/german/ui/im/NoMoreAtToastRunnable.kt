/*
 * A Runnable that, when run, first calls the showSoft extension, imported as showSoftInput, on the
 * chat activity and then shows a toast with the im_at_no_more string.
 */
package com.renrorel.german.ui.im

import android.content.Intent
import com.renrorel.german.R
import com.renrorel.german.ui.common.MentionSpan
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showSoft as showSoftInput
import java.io.Serializable

class NoMoreAtToastRunnable(
    private val mentionSpans: Array<MentionSpan>,
    private val extras: Map<*, *>,
    private val payload: Serializable?,
    private val activity: ImChatActivity,
    private val intent: Intent
) : Runnable {
    override fun run() {
        activity.showSoftInput()
        ToastUtils.showToast(activity, activity.getString(R.string.im_at_no_more))
    }
}

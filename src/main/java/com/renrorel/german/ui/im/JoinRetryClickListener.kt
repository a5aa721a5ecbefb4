/*
 * Click handler that closes the soft keyboard and then shows a toast with the join-retry text; it
 * performs no retry itself.
 */
package com.renrorel.german.ui.im

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.utils.showToast

class JoinRetryClickListener(private val activity: ImChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.hideSoftInput()

        activity.showToast(activity.getString(R.string.join_space_retry))
    }
}

/*
 * Handles the send tap in the chat comment box. It stops if the phone-binding redirect fires and
 * ignores an empty box. Input made only of whitespace is cleared and answered with a toast;
 * anything else goes to the activity's sendWithCheck.
 */
package com.renrorel.german.ui.im

import com.renrorel.german.R.id as ViewIds
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.safeText as textOf
import com.renrorel.german.ui.common.AtEditText
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded

class CommentSendClickListener(private val activity: ImChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (redirectToBindPhoneIfNeeded(activity)) {
            return
        }

        // 过滤空消息
        if (activity.findViewById<AtEditText>(ViewIds.comment_content).textOf().isEmpty()) {
            return
        }

        // Text that is non-empty but trims to nothing, such as three spaces, is cleared rather
        // than sent.
        if (activity.findViewById<AtEditText>(ViewIds.comment_content).textOf().trim()
                .isEmpty()
        ) {
            activity.findViewById<AtEditText>(ViewIds.comment_content).text?.clear()
            ToastUtils.showToast(activity, activity.string(R.string.im_input_null))
        } else {
            // sendComment runs only inside the lambda given to sendWithCheck, so that call decides
            // whether it happens.
            activity.sendWithCheck {
                activity.sendComment()
            }
        }
    }
}

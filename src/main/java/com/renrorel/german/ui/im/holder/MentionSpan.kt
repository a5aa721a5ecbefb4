/*
 * Renders a mention as bold, colored, clickable text. On tap it asynchronously fetches the current
 * user's membership in the session's team: a member triggers activity.sendMessage(userId), and a
 * non-member sees a toast.
 */
package com.renrorel.german.ui.im.holder

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.im.presentation.business.ConversationChangeListener
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.utils.ToastUtils
import java.lang.ref.SoftReference

class MentionSpan(
    private val sessionId: String,
    private val userId:String,
    act: ImChatActivity,
    from: Boolean = true,
    color: Int? = null
) : ClickableSpan() {

    /**
     * Held softly so the span does not keep the chat activity alive; once the reference is
     * cleared, taps do nothing.
     */
    private val activityRef = SoftReference(act)
    /**
     * An explicit color always wins; otherwise from picks between the two resource colors.
     */
    private val color: Int = if (from) { color?: MyApp.instance.color(R.color.color_00C48E) } else { color?: MyApp.instance.color(R.color.color_297A61) }


    fun getUserId(): String {
        return userId
    }

    override fun onClick(widget: View) {
        val activity = activityRef.get() ?: return
        TeamSessionManager.fetchSelfMemberAsync(sessionId, object : ConversationChangeListener {
            override fun onConversationChanged(data: TeamMemberInfo?) {
                // A null member result ends the click silently.
                data ?:return
                if (data.isInTeam) {
                    activity.sendMessage(userId)
                } else {
                    ToastUtils.showContextToast(activity, MyApp.instance.string(R.string.im_not_in_team))
                }
            }
        })
    }

    /**
     * Super is not called, so ClickableSpan's default link color and underline are not applied;
     * only this color and fake bold are set.
     */
    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = color
        ds?.isFakeBoldText = true
    }
}

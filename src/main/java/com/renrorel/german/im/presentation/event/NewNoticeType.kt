/*
 * Notice types matched by name against a notification's "type" field; @Keep keeps these names
 * intact under shrinking, and the string comparisons depend on that.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
enum class NewNoticeType : Serializable {
    new_topics_count,
    new_notifications_count,
    reputation_toast_good,
    open_chat_get_score_toast,
    mine,
    interact,
    uvw_team,
    uvw_helper,
    join_apply,
    chat_helper,
    find_chats,
    notification_helper
}

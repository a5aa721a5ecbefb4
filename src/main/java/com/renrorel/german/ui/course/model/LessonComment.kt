package com.renrorel.german.ui.course.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.renrorel.german.model.Att
import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

/**
 * A comment on a lesson, or a reply to one (then [replyInfo] is the member replied to).
 * Only the image under key "0" of [attachment] is shown.
 */
@Keep
data class LessonComment(
    val commentId: String,
    @SerializedName("content")
    val commentStr: String?,
    val memberInfo: UserInfo,
    @SerializedName("replyMemberInfo")
    val replyInfo: UserInfo?,
    val attachment: Att?,
    /** Creation time as sent by the server (seconds). */
    val createTime: Long,
    /** Number of replies; may be more than [children] holds. */
    val replyCount: Int,
    /** The first replies, shown under the comment. */
    val children: List<LessonComment>?
) : Serializable

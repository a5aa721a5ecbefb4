package com.renrorel.german.ui.course.model

import androidx.annotation.Keep
import com.renrorel.german.model.Att

/**
 * Request body of a new lesson comment, or of a reply when [parentComment] (and the member replied
 * to, [replyMember]) are set.
 */
@Keep
class LessonCommentBody(
    val identifier: String,
    val lessonId: String,
    val comment: String,
    val parentComment: String? = null,
    val replyMember: String? = null
) {
    /** The attached image, set once it is uploaded. */
    var attachment: Att? = null
}

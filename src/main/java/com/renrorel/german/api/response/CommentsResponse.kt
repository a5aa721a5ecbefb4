/*
 * Response holding a list of CommentReply entries, empty by default.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.CommentReply
import com.renrorel.german.ui.base.BaseResponse

class CommentsResponse : BaseResponse() {
    val comments = arrayListOf<CommentReply>()
}

/*
 * Response carrying comment replies in a list that starts empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.CommentReply
import com.renrorel.german.ui.base.BaseResponse

class RepliesResponse: BaseResponse(){
    val replies : ArrayList<CommentReply> = ArrayList()
}

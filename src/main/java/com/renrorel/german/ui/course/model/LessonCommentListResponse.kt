/*
 * Gson fills the private comments field from the "data" key. Callers never see that field, only
 * the data getter built over it.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.renrorel.german.ui.base.BaseResponse

/** One page of lesson comments (or of a comment's replies); [meta] tells whether more follow. */
@Keep
class LessonCommentListResponse : BaseResponse() {
    @SerializedName("data")
    private val comments: List<LessonComment>? = null

    /** Never null: a missing list yields an empty one. */
    val data: List<LessonComment> get() = comments ?: emptyList()
}

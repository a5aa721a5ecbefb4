/*
 * Holds a total_count and two Topic lists, me and check_ins, each starting empty.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.BaseResponse

class SubjectNoteResponse: BaseResponse() {
    var total_count: Int = 0
    val me: List<Topic> = arrayListOf()
    val check_ins: List<Topic> = arrayListOf()
}

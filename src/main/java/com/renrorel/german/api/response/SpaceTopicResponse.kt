/*
 * Holds notices and topics, both starting empty; topics is a mutable ArrayList.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Notice
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.base.BaseResponse

class SpaceTopicResponse: BaseResponse() {
    var notices:List<Notice> = arrayListOf()
    var topics:ArrayList<Topic> = arrayListOf()
}

/*
 * Holds found SearchTopic entries in topics, which starts as an empty list.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.SearchTopic
import com.renrorel.german.ui.base.BaseResponse

class SpaceSearchTopicResponse: BaseResponse() {
    val topics: ArrayList<SearchTopic> = ArrayList()
}

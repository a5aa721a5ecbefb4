/*
 * Describes an operation on a topic, with optional notices and outcome, plus a mutable index and
 * remark.
 */
package com.renrorel.german.ui.home.coterie

import com.renrorel.german.model.Notices
import com.renrorel.german.model.Topic

class TopicAction(
        val topic: Topic,
        val operation: TopicOperation,
        private val notices: Notices? = null,
        val outcome: Int = 0
) {
    var index: Int = 0
    var remark: String = ""
}

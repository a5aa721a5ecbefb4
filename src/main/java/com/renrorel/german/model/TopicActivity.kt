/*
 * Serializable holder for an activity's id, title, description and check-in count. Only id comes
 * in through the constructor.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class TopicActivity(val id: String) : Serializable {
    var title: String? = null
        private set
    var desc: String? = null
        private set
    var check_ins_count: Int = 0
        private set
}

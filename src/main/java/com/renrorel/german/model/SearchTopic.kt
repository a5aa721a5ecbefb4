/*
 * Search result topic whose fields are all privately settable; toTopic turns it into a Topic.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

class SearchTopic : Serializable {
    private var id: String = ""
    var body: String = ""
        private set
    var author: UserInfo? = null
        private set
    var created_ts: Double = 0.0
        private set
    var attachment: NotifyAtt? = null
        private set
    var new_attachment: NewNotifyAtt? = null
        private set
    private var partition: Partition? = null

    /**
     * Copies only id, body, created_ts and author into a new Topic; attachment, new_attachment and
     * partition are not carried over.
     */
    fun toTopic(): Topic {
        val topic = Topic()
        topic.id = id
        topic.body = body
        topic.created_ts = created_ts
        topic.author = author
        return topic
    }
}

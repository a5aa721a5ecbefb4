/*
 * Identifier and topic both start null and can only be set inside the class.
 */
package com.renrorel.german.ui.home.coterie

import com.renrorel.german.model.Topic

class TopicRecord {
    var identifier: String? = null
        private set
    var topic: Topic? = null
        private set
}

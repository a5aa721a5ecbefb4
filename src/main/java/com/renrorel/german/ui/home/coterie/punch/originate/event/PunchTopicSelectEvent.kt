/*
 * Pairs an identifier with a Topic; both are required and non-null.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

import com.renrorel.german.model.Topic

class PunchTopicSelectEvent (
    val identifier: String,
    val topic: Topic
)

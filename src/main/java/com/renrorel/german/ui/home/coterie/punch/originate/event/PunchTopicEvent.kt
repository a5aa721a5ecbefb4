/*
 * Topic defaults to null, so callers may pass the identifier alone.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

import com.renrorel.german.model.Topic

class PunchTopicEvent(
    val identifier: String,
    val topic: Topic? = null
)

/*
 * Holds one required Topic; unlike PunchTopicEvent it carries no identifier.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

import com.renrorel.german.model.Topic

class PunchTopicOnlyEvent (
    val topic: Topic
)

/*
 * Read-only properties over the getters of RemarkPunchEvent and TopicEvent, so callers write
 * event.topicId instead of event.getTopicId(); each one simply forwards.
 */
package com.renrorel.german.model.event

import com.renrorel.german.model.RemarkModel
import com.renrorel.german.model.Topic

/*
 * Property forms of the getters (and setters) of the classes below, which keep their fields private:
 * their callers read and write `x.name`.
 */

val RemarkPunchEvent.punchScoreType: PunchScoreType get() = getPunchScoreType()

val RemarkPunchEvent.remarkModel: RemarkModel get() = getRemarkModel()

val RemarkPunchEvent.topicId: String get() = getTopicId()

val TopicEvent.topic: Topic get() = getTopic()

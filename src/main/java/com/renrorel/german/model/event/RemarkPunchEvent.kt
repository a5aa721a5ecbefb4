/*
 * Carries a RemarkModel together with a topic id and a PunchScoreType, all fixed when the event is
 * built.
 */
package com.renrorel.german.model.event

import com.renrorel.german.model.RemarkModel

class RemarkPunchEvent(
    @get:JvmName("remarkModel") val remarkModel: RemarkModel,
    @get:JvmName("topicId") val topicId: String,
    @get:JvmName("punchScoreType") val punchScoreType: PunchScoreType
) {

    fun getRemarkModel(): RemarkModel {
        return remarkModel
    }

    fun getTopicId(): String {
        return topicId
    }

    fun getPunchScoreType(): PunchScoreType {
        return punchScoreType
    }

}

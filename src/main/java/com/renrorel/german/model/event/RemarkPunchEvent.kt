package com.renrorel.german.model.event

import com.renrorel.german.model.RemarkModel

/**
 * Ties a remark to its topic id and tells whether the score was added or updated.
 */
class RemarkPunchEvent(
    private val remarkModel: RemarkModel,
    private val topicId: String,
    private val punchScoreType: PunchScoreType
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

/*
 * Logs and reports a share, then updates the shared topic locally. Calls with an empty identifier,
 * or a type under 10 without a topic id, return before anything is reported.
 */
package com.renrorel.german.network.repository

import com.renrorel.german.model.BehaviorAnalysisBody
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.logErrorDefaultTag
import org.greenrobot.eventbus.EventBus

object BehaviorShareHelper {

    fun recordShare(identifier: String, type: Int, topic: Topic? = null, operationType: String = "0") {
        "shareBehavior identifier = $identifier type = $type topicId = ${topic?.id ?: ""} operationType = $operationType".logErrorDefaultTag()

        // Types below 10 are tied to a topic and need its id.
        if (identifier.isEmpty() || (type < 10 && topic?.id.isNullOrEmpty())) {
            return
        }

        // Reporting is fire-and-forget. A call with no topic, such as type 12, sends an empty
        // topic id.
        TopicRepository().reportBehavior(BehaviorAnalysisBody(type, 2, identifier, operationType, topic?.id ?: ""))

        // Type 8 is still reported, but it does not bump shareCount or notify EventBus
        // subscribers.
        if (topic != null && type != 8) {
            topic.shareCount++

            EventBus.getDefault().post(
                TopicAction(
                    topic,
                    TopicOperation.SHARE
                )
            )
        }
    }
}

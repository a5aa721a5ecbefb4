/*
 * Maps each topic kind to its type string, such as "Topic::Vote" for VOTE.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
enum class TopicType(val type: String) {
    TOPIC("Topic"), CHECK_IN_NOTE("Topic::CheckInNote"), ACTIVITY("Topic::Activity"), VOTE("Topic::Vote")
}

/*
 * Builds the liked_members path for a topic: identifier abc and topic 7 give
 * v2/abc/topics/7/liked_members.
 */
package com.renrorel.german.api.request

import com.renrorel.german.ui.base.BaseAppRequest

class TopicLikePeopleRequest(identifier: String, topicId: String) : BaseAppRequest("v2/:identifier/topics".replace(":identifier", identifier) + "/$topicId/liked_members")

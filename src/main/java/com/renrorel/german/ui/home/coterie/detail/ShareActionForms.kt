package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.ui.browser.data.ShareInfo

// The forms ShareSessionAction / ShareTimelineAction call.

/** The space the topic's share request goes to (the second part of ShareRequest.forTopic/forNonTopic). */
internal val CoterieDetailActivity.topicIdValue: String get() = identifier

/** The info shared as a link (setShareType's default). */
internal fun ShareInfo.prepared(): ShareInfo = setShareType()

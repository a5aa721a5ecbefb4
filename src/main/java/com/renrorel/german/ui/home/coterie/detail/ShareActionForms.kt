package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.ui.browser.data.ShareInfo

// The forms ShareSessionAction / ShareTimelineAction call.

/** The info shared as a link (setShareType's default). */
internal fun ShareInfo.prepared(): ShareInfo = setShareType()

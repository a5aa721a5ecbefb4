package com.renrorel.german.ui.me

import com.renrorel.german.api.persistence.CheckNewVersionViewModel

/** The update check the Me screen's "check for new version" item starts ([manual] shows its result even without news). */
internal fun CheckNewVersionViewModel.fetchUpdate(manual: Boolean) = checkVersion(manual)

/*
 * Pairs an identifier with its CoterieCacheInfo; @Keep shields it from shrinking and renaming.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep
import com.renrorel.german.ui.home.coterie.notices.CoterieCacheInfo

@Keep
class RefreshNotificationByIdentifierParams(
  val identifier: String,
  val coterieCacheInfo: CoterieCacheInfo
)

/*
 * Describes one share: a target, a type and optional payloads that are all null by default.
 * identifier is declared in the body, so equals, hashCode and copy ignore it.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep

@Keep
data class ShareData(
    val shareTo: String,
    val shareType: String,
    val shareCoterie: ShareCoterie? = null,
    val sharePunch: SharePunch? = null,
    val shareTopic: ShareTopic? = null,
    val shareApp: ShareApp? = null,
    val longImagePath: ShareImage? = null, // 长图
    val shareVip: ShareVip? = null
) {
    var identifier: String = ""

    /** The form AboutUsActivity writes: `ShareData(shareTo = .., type = .., shareApp = ..)`. */
    constructor(shareTo: String, type: String, shareApp: ShareApp?) :
        this(shareTo = shareTo, shareType = type, shareApp = shareApp)
}

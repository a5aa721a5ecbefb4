/*
 * Serializable data class holding a creation timestamp string, an identifier and a
 * GoodNoticeExtraBody.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class GoodNoticeExtra(
        val created_ts: String,
        val identifier: String,
        val body: GoodNoticeExtraBody
): Serializable

/*
 * Serializable data class pairing a notice type with its GoodNoticeExtra payload.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class GoodDialogNotice(val type: String, val extra: GoodNoticeExtra) : Serializable

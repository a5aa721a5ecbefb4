/*
 * Plain string record holding a notice's title, desc, button_text, img, black_text and code; @Keep
 * preserves its field names.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class GoodNoticeExtraBody(
    val title: String,
    val desc: String,
    val button_text: String,
    val img: String,
    val black_text: String,
    val code: String
) : Serializable

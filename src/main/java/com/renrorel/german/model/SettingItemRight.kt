/*
 * Only title is required; desc and descSpan can hold plain or styled text, and title, desc and
 * isEnable are the mutable fields.
 */
package com.renrorel.german.model

import android.text.SpannableString
import androidx.annotation.Keep

@Keep
data class SettingItemRight(
    var title: String,
    var desc: String? = null,
    var isEnable: Boolean = true,
    val descSpan: SpannableString? = null,
    val backgroundColor: Int? = null,
    val descColor: Int? = null,
    val hint: String? = null,
    val dot: Boolean = false
)

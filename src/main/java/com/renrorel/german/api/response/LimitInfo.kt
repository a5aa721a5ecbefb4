/*
 * Kept data class of two strings, both defaulting to empty.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
data class LimitInfo(
        val complete_desc: String = "",
        val remind: String = ""
)

/*
 * A report topic with an id, a flag and an optional reason; @Keep keeps it through code shrinking.
 */
package com.renrorel.german.widget.dialog

import androidx.annotation.Keep

@Keep
data class ReportTopic(
    val id: String,
    val flag: Int,
    val reason: String = ""
)

package com.renrorel.german.widget.dialog

import androidx.annotation.Keep

/**
 * ReportSpace 上报空间
 */
@Keep
data class ReportSpace(
    val identifier: String,
    val flag: Int,
    val reason: String = ""
)

/*
 * Holds one report flag; equality and hashing come from data class.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep

@Keep
data class StatusReportResponse(
    val report: Boolean
)

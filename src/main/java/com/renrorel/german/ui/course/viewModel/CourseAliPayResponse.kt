/*
 * Holds the aliOrder string returned by a course pay-info request.
 */
package com.renrorel.german.ui.course.viewModel

import androidx.annotation.Keep

@Keep
data class CourseAliPayResponse(val aliOrder: String)

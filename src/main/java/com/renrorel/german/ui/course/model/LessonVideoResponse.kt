/*
 * Immutable video playback data: cover and play URLs, play auth, authTimeout.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep

@Keep
data class LessonVideoResponse(
    val authTimeout:Int,
    val coverURL: String,
    val playURL: String,
    val playAuth: String
)

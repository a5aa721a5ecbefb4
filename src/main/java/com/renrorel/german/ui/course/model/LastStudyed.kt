package com.renrorel.german.ui.course.model

import androidx.annotation.Keep
import java.io.Serializable

/** The lesson of a course the user studied last. */
@Keep
data class LastStudyed(
    val lessonId: String?
) : Serializable

/*
 * Serializable course card payload with an identifier, cover, title, course id and an optional
 * lesson id.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class CourseMessage(
    val identifier: String,
    val cover: String,
    val title: String,
    var courseId: String,
    val lessonId: String? = null,
) : Serializable

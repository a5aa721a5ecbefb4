/*
 * Serializable pair of lessons and the selected lesson's id.
 */
package com.renrorel.german.ui.course

import com.renrorel.german.ui.course.model.Lesson
import java.io.Serializable

class LessonList(
    val lessons: MutableList<Lesson>,
    val selectId: String,
) : Serializable

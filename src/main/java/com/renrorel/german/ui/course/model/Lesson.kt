/*
 * The generated copy carries only the four constructor fields, so a copied lesson resets position,
 * buy, isSelected and nativeLastStudyed to their defaults. isBuy only reads buy.
 */
package com.renrorel.german.ui.course.model

import androidx.annotation.Keep
import java.io.Serializable

/**
 * One lesson of a course, as listed in the course's lessons. The server fills the constructor
 * fields; the others are set on the client (by the course screen) and are left out of equals.
 */
@Keep
data class Lesson(
    val lessonId: String,
    val lessonTitle: String,
    val auditionStatus: Int,
    val playCount: Int
) : Serializable {
    /** Index of the lesson in its course. */
    var position: Int = 0

    /** Whether the course holding this lesson is bought. */
    var buy: Boolean = false
    val isBuy: Boolean get() = buy

    /** Set on the lesson shown in the lessons row. */
    var isSelected: Boolean = false

    /** The course's last studied lesson, when it is this one. */
    var nativeLastStudyed: LastStudyed? = null
}
